// Stand-in for the file server's bulk loader tool (server/tools/loadtest): generated rows written into a JSON table through the table client.
package com.galvitor.fs.tools;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * loadtest -isjson true -table PATH [-numrows N] [-keysize K] [-valsize V]: writes N documents (default 1000)
 * into the JSON table at PATH, row i under the _id of i zero-padded to K characters (default 16) with one
 * field "value" of V random letters (default 100). Silent on success; exits 1 with the error otherwise.
 */
public class LoadTest {
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("-") || i + 1 == args.length) {
                fail("usage: loadtest -isjson true -table PATH [-numrows N] [-keysize K] [-valsize V]");
            }
            opts.put(args[i].substring(1), args[i + 1]);
        }
        if (!Boolean.parseBoolean(opts.get("isjson")) || !opts.containsKey("table")) {
            fail("loadtest: only JSON tables are loaded: -isjson true -table PATH");
        }
        long numRows = Long.parseLong(opts.getOrDefault("numrows", "1000"));
        int keySize = Integer.parseInt(opts.getOrDefault("keysize", "16"));
        char[] value = new char[Integer.parseInt(opts.getOrDefault("valsize", "100"))];
        Random rnd = new Random();
        try (Table table = MapRDBImpl.getTable(opts.get("table"))) {
            table.setOption(Table.TableOption.BUFFERWRITE, true);
            for (long i = 0; i < numRows; i++) {
                for (int c = 0; c < value.length; c++) {
                    value[c] = (char) ('a' + rnd.nextInt(26));
                }
                table.insertOrReplace(String.format("%0" + keySize + "d", i), MapRDBImpl.newDocument().set("value", new String(value)));
            }
            table.flush();
        }
        System.exit(0);
    }

    static void fail(String msg) {
        System.err.println(msg);
        System.exit(1);
    }
}
