package com.velvora.are.jbo;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.velvora.are.ARE;
import com.velvora.are.jbo.impl.StateBizObject;
import com.velvora.are.jbo.ql.Parser;
import com.velvora.awe.util.SqlObject;
import com.velvora.awe.util.Transaction;

class JBOTest {
	@BeforeEach
	void data() throws Exception {
		try (Connection c = ARE.getDBConnection("als"); Statement st = c.createStatement()) {
			st.execute("delete from USER_INFO");
			st.execute("delete from ORG_INFO");
			st.execute("delete from USER_ROLE");
			st.execute("delete from ROLE_INFO");
			st.execute("insert into ORG_INFO(OrgID,OrgName) values ('10','Head'),('11','Branch')");
			st.execute("insert into USER_INFO(UserID,UserName,BelongOrg) values ('u1','Ann','10'),('u2','Bob','11'),('u3','Cy',null)");
			st.execute("insert into ROLE_INFO(RoleID,RoleName) values ('r1','Clerk'),('r2','Head')");
			st.execute("insert into USER_ROLE(UserID,RoleID,Status) values ('u1','r1','1'),('u1','r2','0'),('u2','r1','1')");
		}
	}

	private static BizObjectManager users() throws JBOException {
		return JBOFactory.getBizObjectManager("jbo.sys.USER_INFO");
	}

	@Test
	void bareWhereClauseJoinAndNulls() throws Exception {
		BizObject u = users().createQuery("UserID = :UserID").setParameter("UserID", "u3").getSingleResult(false);
		assertEquals("Cy", u.getAttribute("username").getString());
		assertNull(u.getAttribute("BelongOrg").getString());
		assertNull(u.getAttribute("nothing"));
		BizObject j = users().createQuery("select  O.userName, oi.orgID, oi.orgName from O, jbo.sys.ORG_INFO oi where O.belongOrg=oi.orgID and o.userID=:userID")
				.setParameter("userID", "u2").getSingleResult(false);
		assertEquals("Bob|11|Branch", j.getString("userName") + "|" + j.getString("ORGID") + "|" + j.getString("orgName"));
		assertEquals("userName", j.getAttribute(0).getName(), "select-list spelling kept");
		List<BizObject> all = users().createQuery("select * from O,jbo.sys.USER_ROLE UR,jbo.awe.AWE_ROLE_INFO RI  where O.UserID = UR.UserID and UR.RoleID = RI.RoleID and O.UserID=:UserID order by RI.RoleID")
				.setParameter("UserID", "u1").getResultList(false);
		assertEquals("Clerk,Head", all.get(0).getString("RoleName") + "," + all.get(1).getString("RoleName"));
		assertNull(users().createQuery("UserID = :UserID").setParameter("UserID", "zz").getSingleResult());
	}

	@Test
	void virtualColumnsSubSelectsAndCounts() throws Exception {
		BizObject v = users().createQuery("select count(1) as V.cnt, max(UserID) as v.maxNo from O where BelongOrg is not null").getSingleResult(false);
		assertEquals(2, v.getInt("cnt"));
		assertEquals("u2", v.getString("maxNo"));
		BizObjectQuery q = users().createQuery(" select UserID from O where exists (select UR.RoleID from jbo.sys.USER_ROLE UR where UR.UserID=O.UserID \t and UR.RoleID in ( :r ) and UR.Status='1')");
		assertEquals(2, q.setParameter("r", "r1").getTotalCount());
		assertEquals(0, q.setParameter("r", "r2").getTotalCount(), "parameters are re-bound");
		assertThrows(JBOException.class, () -> users().createQuery("CONCAT(',',UserID) like :u"));
		Parser.registerFunction("CONCAT");
		assertEquals(1, users().createQuery("CONCAT(',',UserID) like :u").setParameter("u", "%,u1%").getTotalCount());
	}

	@Test
	void parametersInOrderRepeatedAndNeverPasted() throws Exception {
		BizObjectManager m = users();
		int n = m.createQuery("update O set BelongOrg=:org where UserID<>:org and (BelongOrg<>:org or BelongOrg is null) and UserName<>:name")
				.setParameter("name", "Bob").setParameter("org", "10").executeUpdate();
		assertEquals(1, n, "only u3 changes");
		String odd = "x' or '1'='1";
		assertEquals(0, m.createQuery("UserID=:id").setParameter("id", odd).getTotalCount());
		assertEquals(1, m.createQuery("update O set userName=:n, belongOrg=null where userID='u2'").setParameter("n", odd).executeUpdate());
		assertEquals(odd, m.createQuery("UserID='u2'").getSingleResult(false).getString("UserName"));
		assertEquals(2, m.createQuery(" delete from O where BelongOrg =:o").setParameter("o", "10").executeUpdate());
		assertThrows(JBOException.class, () -> m.createQuery("UserID=:id").getResultList(false), "unbound parameter");
		assertThrows(JBOException.class, () -> m.createQuery("UserID=:id").setParameter("other", "1"));
	}

	@Test
	void saveInsertsNewAndUpdatesLoadedByKey() throws Exception {
		BizObjectManager m = users();
		BizObject o = m.newObject().setAttributeValue("userID", "u9").setAttributeValue("UserName", "Dee");
		m.saveObject(o);
		m.saveObject(o.setAttributeValue("BelongOrg", "11"));
		BizObject loaded = m.createQuery("select UserID, UserName from O where UserID='u9'").getSingleResult(true);
		m.saveObject(loaded.setAttributeValue("UserName", "Dee2").setAttributeValue("status", "1"));
		BizObjectKey key = m.getKey();
		key.setAttributeValue("UserID", "u9");
		BizObject back = m.getObject(key);
		assertEquals("Dee2|11|1", back.getString("UserName") + "|" + back.getString("BelongOrg") + "|" + back.getString("Status"));
		assertEquals("Dee2", ((StateBizObject) back).getOriginalValue("username"));
		assertEquals(4, m.createQuery("1=1").getTotalCount(), "one row was inserted");
		BizObject noKey = m.createQuery("select UserName from O where UserID='u1'").getSingleResult(false);
		assertThrows(JBOException.class, () -> m.saveObject(noKey.setAttributeValue("UserName", "x")));
		assertThrows(JBOException.class, () -> m.newObject().setAttributeValue("noSuchColumn", "x"));
	}

	@Test
	void transactionCommitsOrRollsBackJoinedWork() throws Exception {
		JBOTransaction tx = JBOFactory.createJBOTransaction();
		BizObjectManager u = JBOFactory.getBizObjectManager(tx, "jbo.sys.USER_INFO");
		BizObjectManager o = JBOFactory.getBizObjectManager("jbo.sys.ORG_INFO");
		tx.join(o);
		Transaction sqlca = new Transaction("als");
		tx.join(sqlca);
		u.createQuery("delete from O where UserID=:u").setParameter("u", "u1").executeUpdate();
		o.saveObject(o.newObject().setAttributeValue("OrgID", "12"));
		sqlca.executeSQL(new SqlObject("delete from " + SqlObject.getTable("jbo.sys.USER_ROLE") + " where UserID=:u").setParameter("u", "u1"));
		assertEquals(2, u.createQuery("UserID like 'u%'").getTotalCount(), "the transaction sees its own work");
		assertEquals(3, users().createQuery("1=1").getTotalCount(), "others do not");
		tx.rollback();
		assertEquals(3, users().createQuery("1=1").getTotalCount());
		assertEquals(2, JBOFactory.createBizObjectQuery("jbo.awe.ORG_INFO", "1=1").getTotalCount());
		assertEquals(3, JBOFactory.createBizObjectQuery("jbo.sys.USER_ROLE", "1=1").getTotalCount());
		u.createQuery("delete from O where UserID=:u").setParameter("u", "u1").executeUpdate();
		sqlca.executeSQL(new SqlObject("delete from USER_ROLE where UserID=:u").setParameter("u", "u1"));
		tx.commit();
		assertEquals(2, users().createQuery("1=1").getTotalCount());
		assertEquals(1, JBOFactory.createBizObjectQuery("jbo.sys.USER_ROLE", "1=1").getTotalCount());
	}
}
