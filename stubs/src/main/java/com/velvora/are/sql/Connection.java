package com.velvora.are.sql;

/**
 * Stand-in for the platform's connection type: a plain JDBC connection handed out by
 * {@link com.velvora.are.ARE#getDBConnection(String)}.
 */
public interface Connection extends java.sql.Connection {
}
