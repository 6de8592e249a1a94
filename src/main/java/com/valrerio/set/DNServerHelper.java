/*
 * Wraps a DNService and a caller Header to look up set objects, run BDOs and fetch their SQL, and
 * walks a folder tree of FileProperty objects into name, alias, parent and folder rows. Instance
 * methods share the header and service given at construction; the static tree methods take them
 * per call. getSets drives the static path: getSetFromServer finds the root by name,
 * getBdoFromServer recurses through children via a Callback that both collects and re-queries, and
 * toArray turns the collected list into rows. Error responses and caught exceptions end as null or
 * empty results, logged or printed, rather than thrown.
 */
package com.valrerio.set;

import com.valrerio.bdo.BDOUtil;
import com.valrerio.bdo.FilterListProcess;
import com.valrerio.bdo.SelectField;
import com.valrerio.db.DNTreeNode;
import com.valrerio.dnserver.DNServer;
import com.valrerio.dnserver.DNService;
import com.valrerio.knowledge.object.DNObject;
import com.valrerio.knowledge.object.DNParameter;
import com.valrerio.knowledge.object.FileProperty;
import com.valrerio.knowledge.object.GeneralSet;
import com.valrerio.knowledge.privilege.Header;
import com.valrerio.knowledge.request.ExecuteBDORequest;
import com.valrerio.knowledge.request.GetBDOQuerySqlRequest;
import com.valrerio.knowledge.request.SelectDNObjectsRequest;
import com.valrerio.knowledge.response.ExecuteBDOResponse;
import com.valrerio.knowledge.response.GetBDOQuerySqlResponse;
import com.valrerio.knowledge.response.SelectDNObjectsResponse;
import com.valrerio.knowledge.storager.Condition;
import com.valrerio.set.datasource.BdoDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class DNServerHelper {
	private static Logger logger = Logger.getLogger(DNServerHelper.class);
	private Header header;
	private DNService dnService;

	/**
	 * A null service falls back to the shared DNServer service, so every instance method can call
	 * dnService without checking it.
	 */
	public DNServerHelper(Header header, DNService dnService) {
		this.header = header;
		this.dnService = dnService;
		if (this.dnService == null)
			this.dnService = DNServer.getService();
	}

	/**
	 * Selects type-64 objects whose parentId matches and casts the item array to GeneralSet[]. An
	 * empty result is handled like an error: both are logged and yield null, so callers never
	 * receive an empty array.
	 */
	public GeneralSet[] getGeneralSets(String parentId) {
		SelectDNObjectsRequest request = new SelectDNObjectsRequest();
		request.setDnObjectType(64);
		Condition condition = new Condition();
		condition.setPropertyName("parentId");
		condition.setMatch(parentId);
		request.setCondition(condition);
		SelectDNObjectsResponse selectDNObjectsResponse = this
				.selectDNObject(request);
		if ((selectDNObjectsResponse == null)
				|| (selectDNObjectsResponse.getItemCount() <= 0)
				|| (selectDNObjectsResponse.getError().getErrorType() != 0)) {

			logger.error("查询集合对象出错!"
					+ (selectDNObjectsResponse == null ? "" : "错误信息:"
							+ selectDNObjectsResponse.getError()
									.getErrorInfo()));
			return null;
		}
		return (GeneralSet[]) selectDNObjectsResponse.getItems();
	}

	public GeneralSet getGeneralSet(String setName) {
		return this.getGeneralSet(setName, null);
	}

	/**
	 * Looks up by exact name and returns only the first match. When nothing is found or the
	 * service reports an error, the message goes to cb if one is given, otherwise to the debug
	 * log, and null is returned.
	 */
	public GeneralSet getGeneralSet(String setName, Callback cb) {
		SelectDNObjectsRequest request = new SelectDNObjectsRequest();
		request.setDnObjectType(64);
		request.setName(setName);
		SelectDNObjectsResponse selectDNObjectsResponse = this
				.selectDNObject(request);
		if ((selectDNObjectsResponse == null)
				|| (selectDNObjectsResponse.getItemCount() <= 0)
				|| (selectDNObjectsResponse.getError().getErrorType() != 0)) {
			String msg = "没有找到名称为" + setName + "的集合!"
					+ (selectDNObjectsResponse == null ? "" : "错误信息:"
							+ selectDNObjectsResponse.getError().getErrorInfo());
			if (cb == null) {
				logger.debug(msg);
			} else {
				cb.callback(msg);
			}
			return null;
		}
		return (GeneralSet) selectDNObjectsResponse.getItems()[0];
	}

	private SelectDNObjectsResponse selectDNObject(
			SelectDNObjectsRequest request) {
		return this.dnService.selectDNObjects(this.header, request);
	}

	/**
	 * Unlike getGeneralSet, this ignores the response's error type and logs nothing; it returns
	 * the first item when the array is non-empty, else null.
	 */
	private GeneralSet querySet(String setName) {
		SelectDNObjectsRequest request = new SelectDNObjectsRequest();
		request.setDnObjectType(64);
		request.setName(setName);
		SelectDNObjectsResponse selectDNObjectsResponse = this.dnService
				.selectDNObjects(this.header, request);
		GeneralSet set = null;
		if (selectDNObjectsResponse != null) {
			DNObject[] items = selectDNObjectsResponse.getItems();
			if (!ArrayUtils.isEmpty(items)) {
				set = (GeneralSet) items[0];
			}
		}
		return set;
	}

	/**
	 * Without a set name no condition is attached, so the request covers every type-64 object
	 * rather than the children of one parent; the raw response is returned unchecked.
	 */
	private SelectDNObjectsResponse queryChildrenSet(String setName) {
		SelectDNObjectsRequest request = new SelectDNObjectsRequest();
		request.setDnObjectType(64);
		if (StringUtils.isNotEmpty(setName)) {
			Condition condition = new Condition();
			condition.setPropertyName("parentName");
			condition.setMatch(setName);
			request.setCondition(condition);
		}

		return this.dnService.selectDNObjects(this.header, request);
	}

	/**
	 * Scans for the "fetchCount" key and parses its value, so {fetchCount=50} gives 50; a missing
	 * key or a null map gives -1. Keys and values must be Strings, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public static int getFetchRow(Map params) {
		if (params == null) {
			return -1;
		}

		Iterator iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			if (StringUtils.equals(key, "fetchCount")) {
				return Integer.parseInt(value);
			}
		}
		return -1;
	}

	/**
	 * Builds one ExecuteBDORequest from the data source's BDO name and type, with field info
	 * requested and cache id -1. Returns the row data, or null when the source or its name is
	 * missing or the service reports an error.
	 */
	public String[][] execBDO(BdoDataSource bdoDataSource, Map params,
			List fieldNames) {
		if ((bdoDataSource == null) || (StringUtils.isEmpty(bdoDataSource.getBdoName())))
			return null;
		ExecuteBDORequest request = new ExecuteBDORequest();
		request.setBdoName(bdoDataSource.getBdoName());
		request.setDnObjectType(bdoDataSource.getBdoType());
		request.setFetchCount(getFetchRow(params));
		request.setNeedFieldInfo(true);
		request.setCacheId(-1);
		// Requested field names become one FilterListProcess whose selects list them in order;
		// with no names, no process is set.
		if ((fieldNames != null) && (fieldNames.size() > 0)) {
			FilterListProcess process = new FilterListProcess();
			ArrayList selFields = new ArrayList();
			for (int i = 0; i < fieldNames.size(); ++i) {
				SelectField select = new SelectField();
				select.setFieldName((String) fieldNames.get(i));
				selFields.add(select);
			}
			process.setSelects((SelectField[]) selFields
					.toArray(new SelectField[0]));

			request.setProcesses(new FilterListProcess[] { process });
		}
		// Every map entry, fetchCount included, is also sent as an extra parameter.
		List plist = getDNParameters(params);
		if (plist.size() > 0)
			request.setExtraParams((DNParameter[]) plist
					.toArray(new DNParameter[0]));
		ExecuteBDOResponse response = this.dnService.executeBDO(this.header,
				request);

		if ((response == null) || (response.getError().getErrorType() != 0)) {
			logger.error("执行BDO出错!"
					+ (response == null ? "" : "错误信息:"
							+ response.getError().getErrorInfo()));
			return null;
		}
		return response.getRowData();
	}

	/**
	 * Turns each map entry into a DNParameter whose value and default value are both the entry's
	 * value. Null or empty maps give an empty list, never null, so callers can test size()
	 * directly.
	 */
	private List getDNParameters(Map params) {
		List list = new ArrayList();

		if ((params == null) || (params.size() <= 0)) {
			return list;
		}

		DNParameter dnp = null;
		Set set = params.entrySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			dnp = new DNParameter();
			dnp.setName((String) entry.getKey());

			dnp.setDefaultValue((String) entry.getValue());
			dnp.setValue((String) entry.getValue());
			list.add(dnp);
		}

		return list;
	}

	public boolean canReturnSql(String volumeName, String bdoName, String conName) {
		return BDOUtil.conIsSame(volumeName, bdoName, conName);
	}

	/**
	 * Asks the service for the SQL behind a BDO, using the same extra parameters execBDO would
	 * send. An empty name, a missing response or an error response gives null.
	 */
	public String getBdoSql(String bdoName, int type, Map params) {
		if (StringUtils.isEmpty(bdoName))
			return null;
		GetBDOQuerySqlRequest request = new GetBDOQuerySqlRequest();
		request.setBdoName(bdoName);
		request.setDnObjectType(type);
		List plist = getDNParameters(params);
		if (plist.size() > 0)
			request.setExtraParams((DNParameter[]) plist
					.toArray(new DNParameter[0]));
		GetBDOQuerySqlResponse response = this.dnService.getBDOQuerySql(
				this.header, request);

		if ((response == null) || (response.getError().getErrorType() != 0)) {
			logger.error("获取BDO对象的执行SQL出错!"
					+ (response == null ? "" : "错误信息:"
							+ response.getError().getErrorInfo()));
			return null;
		}
		return response.getSql();
	}

	/**
	 * Collects the named root and all its descendants from the shared DNServer service, then
	 * flattens them with toArray; the result is null when nothing is found.
	 */
	public static String[][] getSets(String setName, final Header header) {
		final List sets = getSetFromServer(setName, header);
		return toArray(sets);
	}

	/**
	 * Produces one row per non-null FileProperty: name, alias, parent name, and
	 * DNTreeNode.TYPE_FOLDER when the file type name is "-", otherwise null. Null or empty input
	 * gives null.
	 */
	public static String[][] toArray(List sets) {
		if (CollectionUtils.isNotEmpty(sets)) {
			List returnMe = new ArrayList();
			for (int i = 0; i < sets.size(); i++) {
				FileProperty set = (FileProperty) sets.get(i);
				if (set != null) {
					String parentName = set.getParentId();
					// Parent ids resolve to names only against this same list. With A (id 1) and B
					// (parent 1), B's row shows parent "A"; the root's parent is not in the list,
					// so it stays as its raw id.
					parentName = getName(parentName, sets);
					String isFolderStr = null;
					boolean isFolder = StringUtils.equals(set.getFileTypeName(),
							"-");
					if (isFolder) {
						isFolderStr = DNTreeNode.TYPE_FOLDER;
					}
					// 名称,别名,父名称,是否文件夹
					String[] setItem = { set.getName(), set.getAlias(),
							parentName, isFolderStr };
					returnMe.add(setItem);
				}
			}
			return (String[][]) returnMe.toArray(new String[returnMe.size()][]);
		}
		return null;
	}

	/**
	 * Linear search by id. A null id gives null, and an unmatched id is returned unchanged.
	 */
	private static String getName(String id, List sets) {
		if (id == null) {
			return null;
		}
		Iterator iterator = sets.iterator();
		while (iterator.hasNext()) {
			FileProperty field = (FileProperty) iterator.next();
			if (StringUtils.equals(id, field.getId())) {
				return field.getName();
			}
		}
		return id;

	}

	/**
	 * Gathers descendants depth-first, keyed by name rather than id. If no root is found,
	 * parentSetName stays null and the first child query runs with a null parentFolderId.
	 */
	public static List getSetFromServer(String setName, final Header header) {
		final List sets = new ArrayList();
		final DNService service = DNServer.getService();
		String parentSetName = null;
		{
			// 按名称查询,取第一个对象作为根
			SelectDNObjectsRequest selectFilesRequest = new SelectDNObjectsRequest();
			selectFilesRequest.setDnObjectType(21);
			selectFilesRequest.setName(setName);
			SelectDNObjectsResponse resp = null;
			try {
				resp = service.selectDNObjects(header, selectFilesRequest);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (resp != null) {
				for (int j = 0; j < resp.getItemCount(); j++) {
					FileProperty dnObject = (FileProperty) resp.getItems()[j];
					sets.add(dnObject);
					// The root's name, not its id, becomes the parent key for the first child
					// query.
					parentSetName = dnObject.getName();
					break;
				}
			}
		}

		// 递归收集各级子对象
		final Callback cb = new Callback() {
			@Override
			public Object callback(Object o) {
				FileProperty obj = (FileProperty) o;
				// Each child is appended before its own children are fetched, so the list is in
				// pre-order and a parent always precedes its descendants. Passing this recurses
				// with the same callback, and the object's name becomes the next parentFolderId.
				sets.add(obj);
				getBdoFromServer(null, obj.getName(), this, service, header);
				return obj;
			}
		};
		getBdoFromServer(null, parentSetName, cb, service, header);
		return sets;
	}

	/**
	 * Selects type-21 objects whose parentFolderId extra parameter equals parentId, with typeParam
	 * placed before it when given. Each item is passed through cb and the callback's return value
	 * is collected; without cb, the item itself is collected.
	 */
	public static List getBdoFromServer(DNParameter typeParam, String parentId,
			Callback cb, DNService service, Header header) {
		// 获取该集合下的BDO
		List returnMe = new ArrayList();
		SelectDNObjectsRequest selectFilesRequest = new SelectDNObjectsRequest();
		selectFilesRequest.setDnObjectType(21);
		DNParameter parentParam = new DNParameter();
		parentParam.setName("parentFolderId");
		parentParam.setValue(parentId);
		DNParameter[] params;
		if (typeParam == null) {
			params = new DNParameter[] { parentParam };
		} else {
			params = new DNParameter[] { typeParam, parentParam };
		}
		selectFilesRequest.setExtraParams(params);
		SelectDNObjectsResponse resp = null;
		try {
			resp = service.selectDNObjects(header, selectFilesRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (resp != null) {
			for (int j = 0; j < resp.getItemCount(); j++) {
				// A failure on one item is printed and skipped, so the remaining items still reach
				// the callback. A failed query leaves the list empty.
				try {
					FileProperty dnObject = (FileProperty) resp.getItems()[j];
					Object obj = dnObject;
					if (cb != null) {
						obj = cb.callback(dnObject);
					}
					returnMe.add(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return returnMe;
	}

}
