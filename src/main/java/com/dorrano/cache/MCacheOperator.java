package com.dorrano.cache;

import com.dorrano.cache.exception.XCacheException;

import java.util.List;
import java.util.Map;

/**
 * Read access to event counts and sums stored per project and per day or per 5-minute slot.
 */
public interface MCacheOperator {

	 /**
	  * 获取各个tpday的cacheincr之和
	  * @param pid
	  * @param startDay
	  * @param endDay
	  * @param event
	  * @param step
	  * @return
	  */
	 List<MCache> getGroupByEvent(String pid, long startDay, long endDay, String event,int step)throws XCacheException;

    /**
     * 如果flag为true,这个查询列出其所有
     * @param projectId
     * @param startday
     * @param endday
     * @param event
     * @param step
     * @param flag
     * @return
     */
    List<MCache> getCacheDay(String projectId, long startday, long endday, String event,int step, boolean flag)throws XCacheException;

    /**
    * 查询5min cache
    * @param projectId
    * @param tpday
    * @param event
    * @return
    */
	Map<Integer, List<MCache>> getCacheMin5(String projectId, long tpday,
			String event)throws XCacheException;
}
