/*
 * Builds one SQL query from a Data request, runs it and returns every row as a map from column
 * label to value. Filter values are bound as parameters; fields, grouping and sort go into the
 * query text.
 */
package com.ah.nms.worker.report;

import com.ah.common.async.Response;
import com.ah.nms.json.FilterParams;
import com.ah.nms.service.report.Data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// the rows of the table or view that the axis names, from the statistics database (setting report.db)
public class TableAxis extends Axis
{
	/**
	 * Default target: an in-memory H2 database that lives until the JVM exits, keeps the case of
	 * names, and runs the report.sql script on connect.
	 */
	static final String DB = "jdbc:h2:mem:report;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;INIT=RUNSCRIPT FROM 'stubs/report.sql'";

	@Override
	public Response respond(Data data) throws Exception{
		// For example, fields producerId,sum(bytes) as bytes on traffic, grouped by producerId,
		// sorted by bytes with sd desc, gives select producerId,sum(bytes) as bytes from traffic
		// group by producerId order by bytes desc.
		StringBuilder sql = new StringBuilder("select ").append(data.getFields() == null ? "*" : data.getFields()).append(" from ").append(data.getAxis());
		List<FilterParams> filters = data.getFilterParams();
		for(int i = 0; i < filters.size(); i++){
			sql.append(i == 0 ? " where " : " and ").append(filters.get(i).field).append(' ').append(filters.get(i).operator).append(" ?");
		}
		if(data.getGroupBy() != null){
			sql.append(" group by ").append(data.getGroupBy());
		}
		if(data.getSort() != null){
			sql.append(" order by ").append(data.getSort()).append("desc".equals(data.getSd()) ? " desc" : "");
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		try(Connection connection = DriverManager.getConnection(System.getProperty("report.db",DB));
			PreparedStatement statement = connection.prepareStatement(sql.toString())){
			for(int i = 0; i < filters.size(); i++){
				// JDBC parameters count from 1.
				statement.setString(i + 1,filters.get(i).value);
			}
			ResultSet rs = statement.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			while(rs.next()){
				Map<String, Object> row = new HashMap<>();
				for(int c = 1; c <= meta.getColumnCount(); c++){
					// Keys are column labels, so an alias such as bytes names its value.
					row.put(meta.getColumnLabel(c),rs.getObject(c));
				}
				rows.add(row);
			}
		}
		return new Response(rows);
	}
}
