/*
 * Serves one named set for a caller. It resolves the set through a DN server helper, fetches the
 * set's rows, and turns them into SQL. The SQL comes either straight from the set or from writing
 * the rows into the temp table "DNTempSetTable" and caching the resulting key and SQL. The cache,
 * keyed by set name plus connection key, is shared by all instances, and so is the per-connection
 * record of whether the temp table was initialised. getSql opens the instance connection lazily
 * and closes it before returning. clean and clearCache delete temp rows on background threads, and
 * fireEvent drops cached SQL when a set or its parent changes.
 */
package com.valrerio.set;

import com.valrerio.db.Connector;
import com.valrerio.db.DNJDBCConnector;
import com.valrerio.db.pool.DBConnPool;
import com.valrerio.db.pool.DBConnPoolManager;
import com.valrerio.db.pool.DBPoolException;
import com.valrerio.dnserver.DNServer;
import com.valrerio.dnserver.DNService;
import com.valrerio.knowledge.db.DBUtil;
import com.valrerio.knowledge.object.GeneralSet;
import com.valrerio.knowledge.privilege.Header;
import com.valrerio.set.datasource.BdoDataSource;
import com.valrerio.set.datasource.SetDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 普通集合的服务类
 * 
 * 
 */
public class GeneralSetService {

	/**
	 * Per-connection-key flag telling whether temp table init succeeded, read and written only
	 * under its own lock; a false result is stored too, so init is not retried for that key.
	 */
	private static Map connTempTableMap = new HashMap();
	private Header header;
	private DNService dnService;
	private Connection conn;
	/**
	 * Also copied onto the GeneralSet; when null, ensureInit returns false, so getSql returns null
	 * for sets that need the temp table.
	 */
	private String connKey;

	private GeneralSet generalSet;
	/**
	 * Key of the rows written by the last getSql that reached the temp-table path; clean() deletes
	 * those rows.
	 */
	private String dataKey;

	/**
	 * Shared by all instances and accessed here only inside synchronized(cache). For set A on
	 * connection k the key is "A${,}k", and the value is a KeyValue of data key and SQL.
	 */
	private static final CacheManager cache = new CacheManager();

	private static Logger logger = Logger.getLogger(GeneralSetService.class);

	public GeneralSetService(String setName, Header header, DNService dnService) {
		this(setName, null, header, dnService);
	}

	public GeneralSetService(String setName, String connKey, Header header,
			DNService dnService) {
		initAttr(connKey, header, dnService);
		// Throws IllegalStateException when the name is empty or when the lookup reports an error
		// through exceptionCb.
		generalSet = getGeneralSet(setName);
		setSetConnKey(connKey);
	}

	public GeneralSetService(GeneralSet set, String connKey, Header header,
			DNService dnService) {
		if (set == null) {
			throw new IllegalArgumentException("集合参数不能为空");
		}
		initAttr(connKey, header, dnService);
		generalSet = set;
		setSetConnKey(connKey);
	}

	/**
	 * 返回是否是用Bdo数据源定义的集合，如果是包含子集合，则判定为不是。
	 * 
	 * @return
	 */
	public boolean isBdoDataSource() {
		if (generalSet == null) {
			return false;
		}
		if (generalSet.isContainsSub()) {
			return false;
		}
		SetDataSource ds = generalSet.getDataSource();
		return ds instanceof BdoDataSource;
	}

	private void setSetConnKey(String connKey) {
		// 这里尝试需要确定集合是关联了哪个连接的
		if (generalSet != null) {
			generalSet.setConnKey(connKey);
		}
	}

	private void initAttr(String connKey, Header header, DNService dnService) {
		this.header = header;
		this.dnService = dnService;
		this.connKey = connKey;
	}

	public SetDataSet getResultSet(Map params) {
		return getResultSet(getServer(), params);
	}

	/**
	 * Fills dnService from DNServer the first time it is missing; a new helper is built on each
	 * call.
	 */
	private DNServerHelper getServer() {
		if (getDnService() == null) {
			dnService = DNServer.getService();
		}
		return new DNServerHelper(getHeader(), dnService);
	}

	public SetDataSet getResultSet(DNServerHelper server, Map params) {
		GeneralSet gs = getGeneralSet();
		return getSetDataSet(params, gs);
	}

	/**
	 * Turns the message handed over by the lookup into an IllegalStateException, so a failed set
	 * lookup aborts the constructor.
	 */
	private static Callback exceptionCb = new Callback() {
		public Object callback(Object obj) {
			throw new IllegalStateException((String) obj);
		}
	};

	/**
	 * Separator between set name and connection key in cache keys; clearCache splits keys on it to
	 * recover both parts.
	 */
	private static final String connString = "${,}";

	public GeneralSet getGeneralSet(String setName) {
		if (StringUtils.isNotEmpty(setName)) {
			return getServer().getGeneralSet(setName, exceptionCb);
		} else {
			throw new IllegalStateException("集合的名称不能为空");
		}
	}

	private boolean ensureInit() {

		if (connKey != null) {
			// The check and the init run under the same lock, so concurrent callers initialise the
			// table at most once per key.
			synchronized (connTempTableMap) {
				Boolean b = (Boolean) connTempTableMap.get(connKey + "|"
						+ connKey);
				if (b != null) {
					return b.booleanValue();
				}
				boolean isInited = init();
				connTempTableMap.put(connKey + "|" + connKey,
						Boolean.valueOf(isInited));
				return isInited;
			}

		} else {
			return false;
		}
	}

	private String getCacheKey() {
		return getSetName() + connString + connKey;
	}

	/**
	 * Three paths. A static set returns its cached SQL when present. A non-static set that can
	 * return SQL gets it straight from fetchSql. Otherwise the rows are written to the temp table,
	 * then the key and SQL are cached and the SQL returned. A static set without a cache entry
	 * also takes this last path.
	 */
	public String getSql(Map params) {
		try {
			GeneralSet gs = getGeneralSet();
			if (gs.staticSet(getHeader())) {
				// 静态集合需要有缓存
				synchronized (cache) {
					KeyValue cacheSql = (KeyValue) cache.get(getCacheKey());
					// 如果有缓存，则获取缓存
					if (cacheSql != null) {
						return (String) cacheSql.getValue();
					}
				}
			} else {
				if (gs.canReturnSql(getHeader())) {
					return gs.fetchSql(getHeader(), getConn(), params);
				}
			}
			// Returns null when there is no connection key or when temp table init failed.
			if (!ensureInit()) {
				return null;
			}
			SetDataSet setData = getSetDataSet(params, gs);
			Connection conn = getConn();
			String tableName = getConfigByVolumeName();
			// The KeyValue's key identifies the inserted rows and its value is the SQL returned to
			// the caller.
			KeyValue keyValue = DbHelper.insertToDb(conn, setData, tableName);
			synchronized (cache) {
				cache.put(getCacheKey(), keyValue);
			}
			dataKey = (String) keyValue.getKey();
			logger.debug("cacheSQL:<key = " + getSetName() + ">"
					+ keyValue.getValue());
			return (String) keyValue.getValue();
		} finally {
			// Closes the instance connection opened during this call and clears the field, so the
			// next call fetches a new pooled connection.
			if (conn != null) {
				try {
					conn.close();
					conn = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private SetDataSet getSetDataSet(Map params, GeneralSet gs) {
		if (gs == null) {
			return null;
		}
		return gs.fetchResultSet(getHeader(), params);
	}

	/**
	 * 获取连接
	 * 
	 * @param connName
	 * @return
	 */
	Connection getConn(String connName) {
		DBUtil.getConnectionInfo(header.getTargetVolume(), connName, "0");
		Connection conn = null;
		Connector connector = null;
		try {
			// The pool key comes from the target volume and the connection name. A pool or SQL
			// failure is printed and leaves connector null, and a connector of another type also
			// yields null.
			DBConnPool pool = DBConnPoolManager.getInstance().getPool(DBConnPoolManager.generateBusinessPoolKey(header
					.getTargetVolume(), connName));
			connector = DBConnPoolManager.getInstance().getConnection(DBConnPoolManager.generateBusinessPoolKey(header
					.getTargetVolume(), connName), pool, false);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DBPoolException e) {
			e.printStackTrace();
		}
		if (connector instanceof DNJDBCConnector) {
			DNJDBCConnector jdbcConn = (DNJDBCConnector) connector;
			conn = jdbcConn.getCon();
		}
		return conn;

	}

	public boolean canReturnSql() {
		GeneralSet set = getGeneralSet();
		if (set != null) {
			return set.canReturnSql(getHeader());
		}
		return false;
	}

	/**
	 * 清理临时数据
	 */
	public void clean() {
		GeneralSet gs = getGeneralSet();
		// Static sets keep their temp rows while the cache still refers to them; those rows are
		// removed through clearCache instead.
		if (gs.staticSet(getHeader())) {
			return;
		}
		clean(dataKey, connKey);
	}

	/**
	 * Deletion runs on its own thread, so callers do not wait. A blank key means no rows were
	 * written, and nothing is done. The thread takes a separate pooled connection by the given
	 * name, not the instance connection.
	 */
	private void clean(final String key, final String conn) {
		if (StringUtils.isBlank(key)) {
			return;
		}
		new Thread() {
			{
				setName("清理集合临时表的线程[数据:" + key + ";连接名称:+" + conn + "]");
			}

			public void run() {
				String tableName = getConfigByVolumeName();
				DbHelper.clean(getConn(conn), key, tableName);
			};
		}.start();
	}

	/**
	 * 当集合 被修改后的操作
	 * 
	 */
	public void onModify(GeneralSet set) {
		clearCache(set);
	}

	/**
	 * 检查缓存，如果缓存中有的这个集合，去清理
	 * 
	 * @param set
	 */
	private void clearCache(GeneralSet set) {
		// 待清理的数据
		Map dataKeyWillCleanMap = new HashMap();
		synchronized (cache) {
			// Matching entries are removed while the lock is held, and their rows are queued for
			// deletion in a map keyed by data key.
			for (Iterator iterator = cache.getKeys().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				String setNameInMap = StringUtils.substringBefore(key,
						connString);
				if (StringUtils.equals(setNameInMap, set.getName())) {
					// 如果相同的集合则要清除
					Object cacheData = cache.get(key);
					iterator.remove();
					if (cacheData instanceof KeyValue) {
						KeyValue cacheSql = (KeyValue) cacheData;
						String dataKey = (String) cacheSql.getKey();
						String connKey = StringUtils.substringAfter(key,
								connString);
						/*
						 * 添加到要清理的数据库数据集合中。 在cache上的更新锁外更新数据库，避免该死锁。
						 */
						if (dataKey != null && connKey != null) {
							dataKeyWillCleanMap.put(dataKey, connKey);
						}
					}
				}
			}
		}

		for (Iterator iterator = dataKeyWillCleanMap.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			clean((String) entry.getKey(), (String) entry.getValue());
		}
	}

	public void fireEvent(SetEvent event) {
		// Locking on the class serialises events across instances. Type 100 clears only the
		// parent. Types 200 and 300 clear the set and its parent, but only when the set is static
		// under this header. Other types do nothing.
		synchronized (getClass()) {
			if (event != null) {
				switch (event.getType()) {
				case 100:
					cleanParent(event);
					break;
				case 200:
				case 300:
					if (event.getSet().staticSet(header)) {
						onModify(event.getSet());
						cleanParent(event);
					}
					break;
				}
			}
		}
	}

	private void cleanParent(SetEvent event) {
		String parent = event.getSet().getParent();
		GeneralSet parentSet = getServer().getGeneralSet(parent);
		// The parent is cleared only when it is found and contains subsets.
		if (parentSet != null && parentSet.isContainsSub()) {
			onModify(parentSet);
		}
	}

	public static String getConfigByVolumeName() {
		return "DNTempSetTable";
	}

	/**
	 * 初始化临时表
	 * 
	 * @return
	 */
	private boolean init() {
		try {
			// Any SQLException is logged and reported as false.
			DbHelper.initTable(getConn(), getConfigByVolumeName());
			return true;
		} catch (SQLException e) {
			logger.error("初始化表时出现异常:" + e.getMessage());
		}
		return false;
	}

	public Header getHeader() {
		return header;
	}

	public Connection getConn() {
		// Opened lazily on first use and reused until getSql closes it; a failure is printed and
		// ends in IllegalStateException.
		if (conn == null) {
			try {
				conn = getConn(connKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (conn == null) {
			throw new IllegalStateException("不能获取集合[" + generalSet.getName() + "]对应的数据库连接");
		}

		return conn;
	}

	public String getSetName() {
		return getGeneralSet().getName();
	}

	public String getDataKey() {
		return dataKey;
	}

	public DNService getDnService() {
		return dnService;
	}

	public GeneralSet getGeneralSet() {
		return generalSet;
	}

	/**
	 * Drops every cached entry without deleting any temp-table rows.
	 */
	public static void clearCache() {
		cache.removeAll();
	}

	public static CacheManager getCache() {
		return cache;
	}
}
