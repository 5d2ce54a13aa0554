// Stand-in for the platform's database: one embedded H2 database in memory, built from src/main/resources (entities/, schema/, data/).
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;

public final class StandInDatabase {

    private static final String URL = "jdbc:h2:mem:bcm;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    private StandInDatabase() {
    }

    /** Builds the database (once): tables of the declared entities, schema/*.sql, then data/*.sql in name order. */
    public static synchronized void start() {
        if (connection != null) {
            return;
        }
        try {
            connection = DriverManager.getConnection(URL, "sa", "");
            for (String name : EntityMetadataCache.declaredEntities()) {
                try {
                    createTables(EntityMetadataCache.getDataEntityType(name));
                } catch (RuntimeException | SQLException e) {
                    System.err.println("stand-in db: entity " + name + ": " + e.getMessage());
                }
            }
            runScripts("schema");
            runScripts("data");
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in db: cannot start H2", e);
        }
    }

    /** Drops everything and builds the database again from the resources. */
    public static synchronized void reset() {
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            connection = null;
        }
        start();
    }

    public static Connection connection() {
        if (connection == null) {
            start();
        }
        return connection;
    }

    private static void createTables(EntityType t) throws SQLException {
        String table = t.getAlias();
        String pk = t.getPrimaryKey().getAlias();
        exec("CREATE TABLE IF NOT EXISTS " + table + " (" + pk + " BIGINT PRIMARY KEY)");
        if (t instanceof EntryType) {
            addColumn(table, ((EntryType) t).getParentColumn(), "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                createTables((EntityType) ((DynamicCollectionProperty) p).getItemType());
            } else if (!p.isDbIgnore() && !p.getAlias().equalsIgnoreCase(pk)) {
                addColumn(table, p.getAlias(), columnType(p));
            }
        }
    }

    private static void addColumn(String table, String column, String type) throws SQLException {
        exec("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + type);
    }

    private static String columnType(IDataEntityProperty p) {
        if (p instanceof BasedataProp || p instanceof LongProp) {
            return "BIGINT DEFAULT 0";
        }
        if (p instanceof IntegerProp) {
            return "INT DEFAULT 0";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(38,10) DEFAULT 0";
        }
        if (p instanceof BooleanProp) {
            return "BOOLEAN DEFAULT FALSE";
        }
        if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        if (p instanceof LargeTextProp) {
            return "CHARACTER LARGE OBJECT";
        }
        return "VARCHAR DEFAULT ''";
    }

    private static void exec(String sql) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute(sql);
        }
    }

    private static void runScripts(String dir) {
        for (String res : resources(dir)) {
            String text;
            try (InputStream in = StandInDatabase.class.getClassLoader().getResourceAsStream(res)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (String sql : statements(text)) {
                try {
                    exec(sql);
                } catch (SQLException e) {
                    System.err.println("stand-in db: " + res + ": " + e.getMessage());
                }
            }
        }
    }

    /** Statements end with ';' at the end of a line; lines starting with -- are comments. */
    private static List<String> statements(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            cur.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                String s = cur.toString().trim();
                out.add(s.substring(0, s.length() - 1));
                cur.setLength(0);
            }
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    private static List<String> resources(String dir) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = StandInDatabase.class.getClassLoader().getResources(dir);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        if (f.getName().endsWith(".sql")) {
                            names.add(dir + "/" + f.getName());
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> es = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (es.hasMoreElements()) {
                        String n = es.nextElement().getName();
                        if (n.startsWith(dir + "/") && n.endsWith(".sql")) {
                            names.add(n);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }
}
