package com.velvora.are.dpx.recordset;

/**
 * Stand-in for the platform's record handler, called by {@link RecordSet#run}.
 */
public interface Handler {
	void start(RecordSet rs) throws RecordSetException;

	void handleRecord(RecordSet rs, Record r) throws RecordSetException;

	void end(RecordSet rs) throws RecordSetException;
}
