/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.response;

/**
 * The SQL of a BDO.
 */
public class GetBDOQuerySqlResponse {
	private String sql;
	private ResponseError error;

	public GetBDOQuerySqlResponse(String sql, ResponseError error) {
		this.sql = sql;
		this.error = error;
	}

	public String getSql() {
		return sql;
	}

	public ResponseError getError() {
		return error;
	}
}
