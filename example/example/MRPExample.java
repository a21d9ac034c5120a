/*
 * Does the host platform's part and no more: fills the host stand-in's store from a data file,
 * then calls the module's real entry points and prints what came back and what changed.
 * Usage: MRPExample <data.json> start | drop <entity> <ids...> | fetch <modelId> <cols...> | run <planId> | stop <planId>
 */
package example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bec.model.EntityEvent;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.orm.ORM;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.framework.runner.MRPRunner;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.framework.service.MRPNodeAppServiceStarter;
import kd.mmc.mrp.mservice.fetch.FetchDataServiceImpl;
import kd.mmc.mrp.mservice.planorder.businessevent.PlanOrderAutoDropPlugin;

/**
 * Holds the parsed data file. load fills the store from it, call runs one module entry point, and
 * snapshot and printChanges compare the store before and after.
 */
public class MRPExample {
    /**
     * Parsed with key order kept, and read again by enter and snapshot to find the accounts,
     * queues and per-account entity lists.
     */
    private final JSONObject file;

    public MRPExample(JSONObject file) {
        this.file = file;
    }

    public static void main(String[] args) throws Exception {
        // At least the data file and a command are needed; otherwise the program exits with status
        // 2.
        if (args.length < 2) {
            System.out.println("usage: MRPExample <data.json> start | drop <entity> <ids...> | fetch <modelId> <cols...> | run <planId> | stop <planId>");
            System.exit(2);
        }
        MRPExample ex = load(new File(args[0]));
        // Taken before the command so printChanges can diff against it. It calls enter for each
        // account and ends on the first one.
        Map<String, String> before = ex.snapshot();
        // The words after the command. The list is empty when only the file and the command are
        // given.
        List<String> rest = Arrays.asList(args).subList(2, args.length);
        try {
            System.out.println("result: " + ex.call(args[1], rest));
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
        }
        ex.printChanges(before);
    }

    /** Reads the data file into the store: accounts, queues, and each account's records. */
    public static MRPExample load(File path) throws Exception {
        // OrderedField keeps the JSON key order, so queues, accounts and records are saved and
        // snapshotted in file order.
        JSONObject file = JSON.parseObject(new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
        MRPExample ex = new MRPExample(file);
        ORM orm = ORM.create();
        // Each name under "queues" becomes an mmc queue definition with no consumer, added with
        // false as the second argument, unlike the consumer queues below.
        for (Object q : file.getJSONArray("queues")) {
            QueueDef def = new QueueDef();
            def.setAppid("mmc");
            def.setName(q.toString());
            DynamicQueueManagerFactory.get("mmc").add(def, false);
        }
        // the module's own queues with their consumer classes, as its host declares them
        for (Map.Entry<String, Object> q : file.getJSONObject("consumers").entrySet()) {
            QueueDef def = new QueueDef();
            def.setAppid("mmc");
            def.setName(q.getKey());
            ConsumerDef consumer = new ConsumerDef();
            consumer.setClassName(q.getValue().toString());
            def.setConsumers(List.of(consumer));
            DynamicQueueManagerFactory.get("mmc").add(def, true);
        }
        // the host's own tables behind the records (a priority type's level table), by DB route
        for (Map.Entry<String, Object> route : file.getJSONObject("sql").entrySet()) {
            // Each route key maps to an array of SQL statements, run in order on that route with
            // null params.
            for (Object sql : (JSONArray) route.getValue()) {
                DB.execute(new DBRoute(route.getKey()), sql.toString(), null);
            }
        }
        // Accounts are saved as bos_account records before any per-account data.
        for (Object a : file.getJSONArray("accounts")) {
            orm.save(record("bos_account", (JSONObject) a));
        }
        JSONObject data = file.getJSONObject("data");
        for (String account : data.keySet()) {
            // Switches the request context to each account before saving that account's records.
            ex.enter(account);
            JSONObject entities = data.getJSONObject(account);
            for (String entity : entities.keySet()) {
                for (Object r : entities.getJSONArray(entity)) {
                    // Records are saved in file order, so a {"ref","id"} value can resolve only to
                    // a record saved before it.
                    orm.save(record(entity, (JSONObject) r));
                }
            }
        }
        // enter(null) falls back to the first account and leaves the context there.
        ex.enter(null);
        return ex;
    }

    private static DynamicObject record(String entity, JSONObject values) {
        DynamicObject o = ORM.create().newDynamicObject(entity);
        fill(o, values);
        return o;
    }

    /**
     * An array value becomes entry rows: each element fills a new row of the collection of that
     * name, recursively. Any other value goes through value and is set directly.
     */
    private static void fill(DynamicObject o, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                for (Object row : (JSONArray) e.getValue()) {
                    fill(o.getDynamicObjectCollection(e.getKey()).addNew(), (JSONObject) row);
                }
            } else {
                o.set(e.getKey(), value(e.getValue()));
            }
        }
    }

    /** "today-N" / "today+N" is the date N days before / after today at 00:00; "yyyy-MM-dd" a plain date; {"ref": entity, "id": id} a loaded record. */
    private static Object value(Object v) {
        if (v instanceof JSONObject) {
            // Any JSONObject is treated as a reference and looked up by key in that entity's
            // loaded table.
            return ORM.table(((JSONObject) v).getString("ref")).get(ORM.key(((JSONObject) v).get("id")));
        }
        // Worked example: "today-3" has length 7, so substring(5) is "-3" and the date moves back
        // three days. Plain "today" has length 5 and adds 0.
        if (v instanceof String && ((String) v).matches("today([-+]\\d+)?")) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            String s = (String) v;
            c.add(Calendar.DATE, s.length() > 5 ? Integer.parseInt(s.substring(5)) : 0);
            return c.getTime();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
            // A plain date becomes a java.sql.Date at local midnight.
            return java.sql.Date.valueOf((String) v);
        }
        // fastjson yields Integer for small whole numbers, and these are widened to Long. Every
        // other value passes through unchanged.
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    /** Runs under the given account, or the first account of the file when null. */
    public void enter(String account) {
        // Defaults to the first account. The loop keeps the last account whose accountid equals
        // the argument, and null never matches, so null selects the first.
        JSONObject a = file.getJSONArray("accounts").getJSONObject(0);
        for (Object o : file.getJSONArray("accounts")) {
            if (((JSONObject) o).getString("accountid").equals(account)) {
                a = (JSONObject) o;
            }
        }
        // Only the tenant id and account id are passed; the third argument is null.
        RequestContextUtils.createRequestContext(a.getString("tenantid"), a.getString("accountid"), null);
    }

    /**
     * Runs one command against a module entry point and returns a printable result. args holds the
     * words after the command.
     */
    public Object call(String command, List<String> args) throws Exception {
        switch (command) {
            case "start":
                MRPNodeAppServiceStarter starter = new MRPNodeAppServiceStarter();
                starter.start();
                // Waits for threads with this name prefix so the start work has finished, then
                // resets the request context to the first account before reading isStarted.
                join("MRP-INIT-SERVICE");
                enter(null);
                return "started=" + starter.isStarted();
            case "drop":
                // The event is built from the entity name in args[0] and the remaining words as
                // ids, then handed straight to the drop plugin.
                return new PlanOrderAutoDropPlugin().handleEvent(
                        new EntityEvent(System.currentTimeMillis(), args.get(0), new ArrayList<>(args.subList(1, args.size()))));
            case "fetch":
                Map<String, String> out = new TreeMap<>();
                // Column names are deduplicated in order. Each returned row list is flattened with
                // deepToString and joined by spaces, and the TreeMap sorts the keys.
                new FetchDataServiceImpl().fetchDatas(args.get(0), new LinkedHashSet<>(args.subList(1, args.size())))
                        .forEach((k, rows) -> out.put(k, rows.stream().map(Arrays::deepToString).collect(Collectors.joining(" "))));
                return out;
            case "run":
                // Finds the id of the log for the plan id, parsed as a long, whose calculatestatus
                // equals the empty string, then reloads the full record.
                DynamicObject runLog = ORM.create().queryOne("mrp_caculate_log", "id",
                        new QFilter[]{new QFilter("plangram", "=", Long.valueOf(args.get(0))), new QFilter("calculatestatus", "=", "")});
                runLog = BusinessDataServiceHelper.loadSingle(runLog.getPkValue(), "mrp_caculate_log");
                try {
                    new MRPRunner().run(MRPIntegrateFactory.createMRPEnv(runLog));
                } finally {
                    // Runs in finally, so the log-updater threads are waited for even when the run
                    // throws.
                    join("mmc-mrp-runlog-updater-");
                }
                return runLog.getString("calculatestatus");
            case "stop":
                // After the plan's mutex is cleared, each calculation log found adds the cached
                // value under mrpcalc-state-<mrpid>, sorted by key.
                AbstractMRPRunner.clearMutexByPlanId(args.get(0));
                Map<String, String> states = new TreeMap<>();
                for (DynamicObject log : ORM.create().find("mrp_caculate_log", null)) {
                    String key = "mrpcalc-state-" + log.getString("mrpid");
                    states.put(key, CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get(key));
                }
                return states;
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    /** Waits for the background threads whose names start with the prefix (a failed run leaves this thread interrupted). */
    public static void join(String prefix) throws InterruptedException {
        // Clears this thread's interrupt flag first; otherwise t.join() would throw
        // InterruptedException at once.
        Thread.interrupted();
        // Only threads alive at this call are joined; threads started afterwards are not waited
        // for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith(prefix)) {
                t.join();
            }
        }
    }

    /** Every record of the file's entities in every account, and whether each queue exists. */
    public Map<String, String> snapshot() {
        // Insertion order puts queues first, then records in account and entity order, which is
        // the order printChanges prints in.
        Map<String, String> out = new LinkedHashMap<>();
        for (Object q : file.getJSONArray("queues")) {
            out.put("queue " + q, DynamicQueueManagerFactory.get("mmc").getQueueDef(q.toString()) != null ? "present" : "absent");
        }
        JSONObject data = file.getJSONObject("data");
        for (String account : data.keySet()) {
            enter(account);
            for (String entity : data.getJSONObject(account).keySet()) {
                for (Map.Entry<Object, DynamicObject> e : ORM.table(entity).entrySet()) {
                    // The key is account/entity/primary key and the value is the record's values
                    // as a string, so a change in any field shows up as a changed string.
                    out.put(account + "/" + entity + "/" + e.getKey(), e.getValue().getValues().toString());
                }
            }
        }
        enter(null);
        return out;
    }

    public void printChanges(Map<String, String> before) {
        Map<String, String> after = snapshot();
        int changed = 0;
        // Only keys present after the command are checked. Entries that are new or changed are
        // printed and counted.
        for (Map.Entry<String, String> e : after.entrySet()) {
            String old = before.get(e.getKey());
            if (!e.getValue().equals(old)) {
                // old is null for a key missing from before, which prints as (new).
                System.out.println("changed " + e.getKey() + ": " + (old == null ? "(new)" : old) + " -> " + e.getValue());
                changed++;
            }
        }
        System.out.println(changed + " change(s) in the store");
    }
}
