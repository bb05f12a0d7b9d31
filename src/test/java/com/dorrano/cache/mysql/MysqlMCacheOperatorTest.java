/*
 * Seeds the day and five-minute summary tables with rows under one project id, then checks which
 * rows MysqlMCacheOperator returns for wildcard, exact and prefix events and for each step.
 * Results are compared as sets, so row order is not asserted; cleanup runs both before seeding and
 * after the class.
 */
package com.dorrano.cache.mysql;

import static org.junit.Assert.assertEquals;

import com.dorrano.cache.MCache;
import com.dorrano.cache.MCacheOperator;
import com.dorrano.cache.utils.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MysqlMCacheOperator on rows this test inserts into the schema of event_summa.sql.
 */
public class MysqlMCacheOperatorTest {

    /**
     * Every inserted and deleted row uses this project id, so cleanup leaves other projects' rows
     * alone.
     */
    private static final String PID = "mc-test";
    private static final long DAY1 = 20261201L;
    private static final long DAY2 = 20261202L;

    private final MCacheOperator op = MysqlMCacheOperator.getInstance();

    /**
     * Opens a fresh connection per statement, binds params by position from 1, and closes the
     * connection in finally even when the update fails.
     */
    private static void update(String sql, Object... params) throws Exception {
        Connection conn = DBUtil.getInstance().getConn();
        try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                pstmt.setObject(i + 1, params[i]);
            }
            pstmt.executeUpdate();
            pstmt.close();
        } finally {
            conn.close();
        }
    }

    /**
     * Stores sum as cnt times 10, the same rule mc uses, so an expected MCache can be rebuilt from
     * cnt alone.
     */
    private static void day(long tpday, String event, long cnt, int step) throws Exception {
        update("INSERT INTO event_summa_day_sg (project_id, tpday, event, cnt, sum, step) VALUES (?, ?, ?, ?, ?, ?)",
                PID, tpday, event, cnt, cnt * 10, step);
    }

    private static void min5(int tpmin, String event, long cnt, int step) throws Exception {
        update("INSERT INTO event_summa_minute5_sg (project_id, tpday, tpmin, event, cnt, sum, step) VALUES (?, ?, ?, ?, ?, ?, ?)",
                PID, DAY2, tpmin, event, cnt, cnt * 10, step);
    }

    private static MCache mc(long tpday, String event, long cnt) {
        return new MCache(PID, tpday, event, cnt, cnt * 10);
    }

    private static Set<MCache> set(List<MCache> list) {
        return new HashSet<MCache>(list);
    }

    @BeforeClass
    public static void insertRows() throws Exception {
        // Clears rows left by an earlier run that ended before AfterClass, so the inserts below
        // start from a known state.
        cleanUp();
        day(DAY1, "pay.visa", 3, 0);
        day(DAY2, "pay.card", 4, 0);
        day(DAY2, "pay.card", 9, 1);
        day(DAY2, "login", 5, 0);
        // DAY2 + 1 lies past the range the queries ask for, so this login 6 row must never appear.
        day(DAY2 + 1, "login", 6, 0);
        min5(5, "login", 1, 0);
        min5(5, "pay", 2, 0);
        min5(6, "login", 3, 1);
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        update("DELETE FROM event_summa_day_sg WHERE project_id = ?", PID);
        update("DELETE FROM event_summa_minute5_sg WHERE project_id = ?", PID);
    }

    @Test
    public void dayRowsByWildcardExactEventAndPrefix() throws Exception {
        // Wildcard with step 0: the three step-0 rows in range are expected, but not pay.card 9
        // (step 1) or login 6 (out of range).
        assertEquals(set(Arrays.asList(mc(DAY1, "pay.visa", 3), mc(DAY2, "pay.card", 4), mc(DAY2, "login", 5))),
                set(op.getCacheDay(PID, DAY1, DAY2, "*", 0, true)));
        // An exact event name is expected to return both pay.card rows, step 0's 4 and step 1's 9.
        assertEquals(set(Arrays.asList(mc(DAY2, "pay.card", 4), mc(DAY2, "pay.card", 9))),
                set(op.getCacheDay(PID, DAY1, DAY2, "pay.card", 0, true)));
        // With false, pay. matches as a prefix: pay.visa and pay.card at step 0, but neither login
        // row.
        assertEquals(set(Arrays.asList(mc(DAY1, "pay.visa", 3), mc(DAY2, "pay.card", 4))),
                set(op.getCacheDay(PID, DAY1, DAY2, "pay.", 0, false)));
        assertEquals(set(Arrays.asList(mc(DAY2, "pay.card", 9))),
                set(op.getGroupByEvent(PID, DAY1, DAY2, "pay.", 1)));
    }

    @Test
    public void min5RowsByEventAndWildcard() throws Exception {
        Map<Integer, List<MCache>> login = op.getCacheMin5(PID, DAY2, "login");
        assertEquals(2, login.size());
        assertEquals(Arrays.asList(mc(DAY2, "login", 1)), login.get(5));
        assertEquals(Arrays.asList(mc(DAY2, "login", 3)), login.get(6));

        // The wildcard map holds only tpmin 5 with login 1 and pay 2; the step-1 login row at
        // tpmin 6 does not appear.
        Map<Integer, List<MCache>> all = op.getCacheMin5(PID, DAY2, "*");
        assertEquals(1, all.size());
        assertEquals(set(Arrays.asList(mc(DAY2, "login", 1), mc(DAY2, "pay", 2))), set(all.get(5)));
    }
}
