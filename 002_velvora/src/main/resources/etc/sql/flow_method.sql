-- Script methods the flow designer writes into every flow's supply phase 3000 (!审批流程.<name>(args)).
-- MethodType JBOQL: MethodCode is "<object class> <query>", run with the MethodArgs names bound to the
-- call's arguments; the first column is the result (every row's for ReturnType String[]).
ALTER TABLE CLASS_METHOD ADD COLUMN IF NOT EXISTS MethodCode VARCHAR(4000);
MERGE INTO CLASS_METHOD (ClassName, MethodName, MethodType, MethodArgs, MethodDescribe, ReturnType, Remark, MethodCode)
KEY (ClassName, MethodName) VALUES
('审批流程', '流程阶段承办人定位JBOQL', 'JBOQL', 'String ObjectType,String ObjectNo,String FlowNo,String PhaseNo',
 '流程阶段承办人定位', 'String', '该阶段最近的承办人',
 'jbo.sys.FLOW_TASK select UserID from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo and PhaseNo=:PhaseNo order by SerialNo desc'),
('审批流程', '发回人JBOQL', 'JBOQL', 'String ObjectNo,String SerialNo',
 '发回人', 'String', '发回本任务的承办人',
 'jbo.sys.FLOW_TASK select FT.UserID from O,jbo.sys.FLOW_TASK FT where FT.SerialNo=O.RelativeSerialNo and O.ObjectNo=:ObjectNo and O.SerialNo=:SerialNo'),
('审批流程', '发回阶段JBOQL', 'JBOQL', 'String ObjectNo,String SerialNo',
 '发回阶段', 'String', '发回本任务的阶段',
 'jbo.sys.FLOW_TASK select FT.PhaseNo from O,jbo.sys.FLOW_TASK FT where FT.SerialNo=O.RelativeSerialNo and O.ObjectNo=:ObjectNo and O.SerialNo=:SerialNo');
