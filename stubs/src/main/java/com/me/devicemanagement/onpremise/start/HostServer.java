// Stands in for the host server's start: opens the database and runs the schema, seeds one customer and one
// administrator, runs an optional seed SQL file (the stand-in for the host's agent enrolment and admin screens),
// starts the add-on's service, runs the add-on's setup tasks on a new database and serves the add-on's web
// application on embedded Tomcat, with the server home's web directory, whose files agents fetch.
//
// Settings (system properties): bsp.port (8080), bsp.db ("mem", or a file path for a file database),
// server.home (target/server-home), bsp.admin.password (admin), bsp.seed.sql (none), bsp.webapp (src/main/webapp),
// bsp.server.fqdn (localhost: the name agents reach the server by).
package com.me.devicemanagement.onpremise.start;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.ems.onpremise.common.authentication.DefaultAuthenticationHandler;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;

public class HostServer {

    private static final Logger LOGGER = Logger.getLogger("HostServer");
    private Tomcat tomcat;
    private AbstractServiceImpl service;
    private int port;

    public static void main(String[] args) throws Exception {
        HostServer server = start();
        LOGGER.info("Server ready on port " + server.getPort());
        server.tomcat.getServer().await();
    }

    public static HostServer start() throws Exception {
        HostServer server = new HostServer();
        server.run();
        return server;
    }

    public int getPort() {
        return port;
    }

    private void run() throws Exception {
        String home = new File(System.getProperty("server.home", "target/server-home")).getAbsolutePath();
        System.setProperty("server.home", home);
        new File(home).mkdirs();
        String db = System.getProperty("bsp.db", "mem");
        String url = "mem".equals(db) ? "jdbc:h2:mem:bsp" + System.nanoTime() + ";DB_CLOSE_DELAY=-1" : "jdbc:h2:file:" + new File(db).getAbsolutePath();
        RelationalAPI.getInstance().init(url);
        boolean newDatabase = RelationalAPI.getInstance().getTableMeta("CustomerInfo") == null;
        if (newDatabase) {
            // The server home holds the files of this database's server (client data, key stores):
            // a new database starts with an empty one.
            FileUtils.deleteDirectory(new File(home));
            new File(home).mkdirs();
            for (String schema : HostRegistrations.list("schema")) {
                runSql(resource(schema));
            }
            RelationalAPI.getInstance().clearMetaCache();
            seed();
            String seedSql = System.getProperty("bsp.seed.sql");
            if (seedSql != null && !seedSql.isEmpty()) {
                runSql(new String(Files.readAllBytes(new File(seedSql).toPath()), StandardCharsets.UTF_8));
                RelationalAPI.getInstance().clearMetaCache();
            }
        }
        installFiles(home);
        service = (AbstractServiceImpl) Class.forName(HostRegistrations.value("service")).getDeclaredConstructor().newInstance();
        service.synchronousCreate(null);
        service.synchronousStart();
        service.asynchronousStart();
        if (newDatabase) {
            // The add-on's installation data: its setup tasks run once, for the seeded customer as the administrator.
            Properties props = new Properties();
            props.put("customerId", CustomerInfoUtil.getInstance().getCustomerId());
            props.put("userId", DMUserHandler.getDCSystemUserId());
            for (String task : HostRegistrations.list("setup.tasks")) {
                ApiFactoryProvider.getSchedulerAPI().runTask(task, props);
            }
        }
        startTomcat(home);
        runSql("DELETE FROM DCServerInfo");
        DataObject info = DataAccess.constructDataObject();
        Row row = new Row("DCServerInfo");
        row.set("SERVER_FQDN", System.getProperty("bsp.server.fqdn", "localhost"));
        row.set("SERVER_PORT", port);
        info.addRow(row);
        DataAccess.add(info);
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = HostServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("No resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the statements of an SQL script (separated by semicolons at line ends). */
    public static void runSql(String script) throws Exception {
        StringBuilder clean = new StringBuilder();
        for (String line : script.split("\n")) {
            if (!line.trim().startsWith("--")) {
                clean.append(line).append('\n');
            }
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String sql : clean.toString().split(";\\s*\n")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql.trim().replaceAll(";$", ""));
                }
            }
        }
    }

    /** One customer and one administrator with every role, whose password is the bsp.admin.password setting. */
    private static void seed() throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row customer = new Row("CustomerInfo");
        customer.set("CUSTOMER_NAME", "Default Customer");
        dobj.addRow(customer);
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", "admin");
        dobj.addRow(user);
        Row login = new Row("AaaLogin");
        login.set("USER_ID", user.get("USER_ID"));
        login.set("NAME", "admin");
        dobj.addRow(login);
        Row password = new Row("AaaLoginPassword");
        password.set("LOGIN_ID", login.get("LOGIN_ID"));
        password.set("PASSWORD", DefaultAuthenticationHandler.hash(System.getProperty("bsp.admin.password", "admin")));
        dobj.addRow(password);
        for (String role : HostRegistrations.list("admin.roles")) {
            Row r = new Row("AaaLoginRole");
            r.set("LOGIN_ID", login.get("LOGIN_ID"));
            r.set("ROLE_NAME", role);
            dobj.addRow(r);
        }
        Row mapping = new Row("LoginUserCustomerMapping");
        mapping.set("DC_USER_ID", user.get("USER_ID"));
        mapping.set("CUSTOMER_ID", customer.get("CUSTOMER_ID"));
        dobj.addRow(mapping);
        DataAccess.add(dobj);
    }

    private static void installFiles(String home) throws Exception {
        for (String name : HostRegistrations.list("server.home.files")) {
            File target = new File(home, name);
            if (!target.exists()) {
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), resource(name).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void startTomcat(String home) throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(home, "tomcat").getAbsolutePath());
        tomcat.setPort(Integer.parseInt(System.getProperty("bsp.port", "8080")));
        tomcat.getConnector();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context ctx = tomcat.addWebapp("", new File(System.getProperty("bsp.webapp", "src/main/webapp")).getAbsolutePath());
        ctx.setParentClassLoader(HostServer.class.getClassLoader());
        // The server home's web directory (client data the agents fetch) is served too, by a default servlet without listing.
        File web = new File(DCMetaDataUtil.getInstance().getClientDataParentDir());
        web.mkdirs();
        WebResourceRoot resources = new StandardRoot(ctx);
        resources.setCachingAllowed(false);
        resources.addPostResources(new DirResourceSet(resources, "/", web.getAbsolutePath(), "/"));
        ctx.setResources(resources);
        Tomcat.addServlet(ctx, "default", new DefaultServlet());
        ctx.addServletMappingDecoded("/", "default");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        service.synchronousStop();
        service.synchronousDestroy();
    }
}
