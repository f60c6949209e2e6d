// Stand-in for the framework's database reinitialization, which no registry serves: it drops every
// table of the active database's own schema, so that no data is left.
package com.adventnet.mfw;

import com.adventnet.servicedesk.tools.ConnectionUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ReinitializeDB {

    public static void main(String[] args) throws Exception {
        try (Connection con = ConnectionUtil.getConnection(ConnectionUtil.getActiveDBServer());
             Statement stmt = con.createStatement()) {
            DatabaseMetaData meta = con.getMetaData();
            String quote = meta.getIdentifierQuoteString();
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = meta.getTables(con.getCatalog(), con.getSchema(), "%", new String[] {"TABLE"})) {
                while (rs.next()) {
                    tables.add(quote + rs.getString("TABLE_SCHEM") + quote + "." + quote + rs.getString("TABLE_NAME") + quote);
                }
            }
            // Identifiers cannot be bound as parameters; they come from the database's own metadata.
            for (String table : tables) {
                stmt.executeUpdate("DROP TABLE IF EXISTS " + table + " CASCADE");
            }
            ConsoleOut.println("Reinitialized the database: dropped " + tables.size() + " tables");
        }
    }
}
