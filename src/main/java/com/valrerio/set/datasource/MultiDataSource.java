/*
 * Merges several child sources into one. Results are fetched from each non-null, non-empty child
 * and folded into a single id/name data set, while SQL is joined with Union All. The child list is
 * given at construction and read on each call. EmptyDataSource entries are filtered out for
 * fetching but still take part in the static check.
 */
package com.valrerio.set.datasource;

import com.valrerio.knowledge.privilege.Header;
import com.valrerio.set.SetDataSet;
import com.valrerio.set.SetField;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MultiDataSource extends SetDataSource {

	private List dataSources;


	public MultiDataSource(List dataSources) {
		this.dataSources = dataSources;
	}

	@Override
	public SetDataSet fetchResultSet(Header header, Map params) {

		List results = new ArrayList();

		List ds = getDataSourcesWithoutEmpty();
		for (int i = 0; ds != null && i < ds.size(); i++) {
			SetDataSet selfDataSet = fetchDataSet(header, params, (SetDataSource) ds.get(i));
			if (selfDataSet != null) {
				results.add(selfDataSet);
			}
		}

		return combineDataSource(results);

	}

	private List getDataSourcesWithoutEmpty() {
		List dsList = new ArrayList();
		for (Iterator iterator = dataSources.iterator(); iterator.hasNext();) {
			Object ds = iterator.next();
			if (ds != null && !(ds instanceof EmptyDataSource))
				dsList.add(ds);
		}
		return dsList;
	}
	
	public static SetDataSet combineDataSource(List results) {
		// A single result is returned unchanged, keeping its own fields. In every other case,
		// including an empty list, a new two-column id/name set is built; e.g. sets of 3 and 2
		// rows give 5 rows.
		if(results.size() == 1) return (SetDataSet) results.get(0);
		
		int idColumn = SetField.FIELD_ID_VALUE;
		int nameColumn = SetField.FIELD_NAME_VALUE;
		List dList = new ArrayList();
		SetDataSet dataSet = new SetDataSet();

		SetField[] setFields = new SetField[2];
		setFields[0] = SetField.createIdField();
		setFields[1] = SetField.createNameField();
		dataSet.setFields(setFields);

		SetDataSet dTmp = null;
		for (int i = 0; i < results.size(); i++) {
			dTmp = (SetDataSet) results.get(i);
			idColumn = dTmp.fetchByIDFieldValue();
			// The id field's value type is overwritten for each input set, so the last set's type
			// is the one kept.
			setFields[0].setValueType(dTmp.getFields()[idColumn].getValueType());
			nameColumn = dTmp.fetchByNameFieldValue();
			String[][] datas = dTmp.getDatas();
			for (int j = 0; j < datas.length; j++) {
				String[] strings = datas[j];
				if (strings == null || strings.length < 1)
					continue;
				// Rows with one value keep only the id, while longer rows take id and name from
				// the columns the set reports and ignore any others. Null or empty rows are
				// skipped.
				String[] iData = new String[strings.length > 1 ? 2 : 1];
				iData[0] = dTmp.fetchByColumn(idColumn, j);
				if (strings.length > 1)
					iData[1] = dTmp.fetchByColumn(nameColumn, j);
				dList.add(iData);
			}
		}
		// If there are no rows at all, datas is left null rather than set to an empty array.
		dataSet.setDatas(dList.size() <= 0 ? null : (String[][]) dList.toArray(new String[0][]));
		return dataSet;
	}

	/**
	 * Sets that are null or have null data are dropped here, so they never reach
	 * combineDataSource.
	 */
	private SetDataSet fetchDataSet(Header header, Map params, SetDataSource ds) {
		SetDataSet r = null;
		if (ds != null) {
			SetDataSet result = ds.fetchResultSet(header, params);
			if (result != null && result.getDatas() != null)
				r = result;
		}
		return r;
	}

	@Override
	public String fetchSql(Header header, Connection conn, Map params) {
		// Non-blank child SQL is joined as "A Union All B". The trailing separator is cut, and if
		// no child yields usable SQL the result is "".
		StringBuffer sqlBuffer = new StringBuffer();

		for (int i = 0; getDataSourcesWithoutEmpty() != null && i < getDataSourcesWithoutEmpty().size(); i++) {
			SetDataSource dataSource = (SetDataSource) getDataSourcesWithoutEmpty().get(i);
			if(dataSource != null) {
				String childSql = dataSource.fetchSql(header, conn, params);
				if(StringUtils.isNotBlank(childSql)) {
					sqlBuffer.append(childSql + " Union All ");
				}
			}
		}

		int lastIndexOfUA = sqlBuffer.lastIndexOf(" Union All ");
		String sql = lastIndexOfUA == -1 ? sqlBuffer.toString() : sqlBuffer.substring(0, lastIndexOfUA);
		return StringUtils.isNotBlank(sql) ? sql : "";

	}

	@Override
	public int getObjType() {
		return MULTI;
	}

	@Override
	public boolean staticDataSource(Header header) {
		
		// Returns true only when every non-null child is static. An empty list gives true, and an
		// EmptyDataSource child counts as static.
		for (Iterator iterator = dataSources.iterator(); iterator.hasNext();) {
			SetDataSource sds = (SetDataSource) iterator.next();
			if(sds != null)
				if(!sds.staticDataSource(header)) {
					return false;
				}
		}
		
		return true;
	}

}
