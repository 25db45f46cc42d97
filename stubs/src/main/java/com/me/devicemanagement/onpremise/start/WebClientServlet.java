// Stands in for the host's web client, which is not rebuilt: it serves over HTTP, as JSON, what its pages would show
// from the add-on's hooks named in the registrations: table views (views=<file of view definitions>) at
// /webclient/views/<name>, dashboard charts (graph.producer) at /webclient/graphs/<name>, the console messages
// (message.handler) at /webclient/messages and the usage figures (metrack.evaluator) at /webclient/metrack.
package com.me.devicemanagement.onpremise.start;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebClientServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("WebClientLogger");
    private JSONObject views;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] path = (request.getPathInfo() == null ? "" : request.getPathInfo()).replaceFirst("^/", "").split("/", 2);
        Object answer;
        int status = 200;
        try {
            switch (path[0]) {
                case "views":
                    answer = view(path.length > 1 ? path[1] : "", request);
                    break;
                case "graphs":
                    answer = graph(path.length > 1 ? path[1] : "", request);
                    break;
                case "messages":
                    answer = messages(request);
                    break;
                case "metrack":
                    answer = new JSONObject(((MEDMTracker) hook("metrack.evaluator")).getTrackerProperties());
                    break;
                default:
                    answer = null;
            }
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("error", "Not found: " + request.getPathInfo());
            }
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            LOGGER.log(Level.WARNING, "Web client request failed: " + request.getPathInfo(), cause);
            status = cause instanceof NumberFormatException || cause instanceof IllegalArgumentException ? 400 : 500;
            answer = new JSONObject().put("error", String.valueOf(cause.getMessage()));
        }
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(answer.toString());
    }

    private static Object hook(String key) throws Exception {
        return Class.forName(HostRegistrations.value(key)).getDeclaredConstructor().newInstance();
    }

    private synchronized JSONObject views() throws IOException {
        if (views == null) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(HostRegistrations.value("views"))) {
                views = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return views;
    }

    /**
     * Creates the view's controller; a table view's query is built by its getSelectQuery, setCriteria and
     * setSortColumn, an SQL view's by its getSQLString. One page of rows (page, limit) is answered, each cell rendered
     * by its column's transformer; cells of columns the user may not see, and hidden columns, are left out.
     */
    private JSONObject view(String name, HttpServletRequest request) throws Exception {
        JSONObject definition = views().optJSONObject(name);
        if (definition == null) {
            return null;
        }
        int page = Integer.parseInt(or(request.getParameter("page"), "1"));
        int limit = Integer.parseInt(or(request.getParameter("limit"), "25"));
        if (page < 1 || limit < 1) {
            throw new IllegalArgumentException("page and limit must be positive");
        }
        ViewContext viewCtx = new ViewContext(new ViewModel(name, definition), request);
        Object controller = Class.forName(definition.getString("controller")).getDeclaredConstructor().newInstance();
        List<Map<String, Object>> rows = new ArrayList<>();
        int total;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            if (definition.has("sql")) {
                String sql = (String) call(controller, "getSQLString", viewCtx);
                total = ((Number) read(conn, "SELECT COUNT(*) FROM (" + sql + ") v", new ArrayList<>()).get(0).values().iterator().next()).intValue();
                String sort = sortClause(definition, request);
                rows = read(conn, "SELECT * FROM (" + sql + ") v" + sort + " LIMIT ? OFFSET ?", Arrays.asList((Object) limit, (page - 1) * limit));
            } else {
                SelectQuery sq = (SelectQuery) call(controller, "getSelectQuery", name, viewCtx);
                call(controller, "setCriteria", sq, viewCtx);
                call(controller, "setSortColumn", sq, viewCtx);
                SelectQuery countQuery = new SelectQueryImpl(new DerivedTable("v", sq));
                countQuery.addSelectColumn(Column.getColumn(null, "*").count());
                DataSet ds = RelationalAPI.getInstance().executeQuery(countQuery, conn);
                ds.next();
                total = ((Number) ds.getValue(1)).intValue();
                ds.close();
                sq.setRange(new Range((page - 1) * limit, limit));
                List<Object> params = new ArrayList<>();
                rows = read(conn, sq.toSQL(params), params);
            }
        }
        JSONArray rendered = new JSONArray();
        JSONArray columns = definition.getJSONArray("columns");
        Map<String, RolecheckerTransformer> transformers = new HashMap<>();
        for (Map<String, Object> row : rows) {
            JSONObject cells = new JSONObject();
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                if (column.optBoolean("hidden")) {
                    continue;
                }
                String transformerClass = column.optString("transformer", RolecheckerTransformer.class.getName());
                RolecheckerTransformer transformer = transformers.get(transformerClass);
                if (transformer == null) {
                    transformer = (RolecheckerTransformer) Class.forName(transformerClass).getDeclaredConstructor().newInstance();
                    transformers.put(transformerClass, transformer);
                }
                TransformerContext cell = new TransformerContext(viewCtx, column, row);
                if (transformer.canRenderColumn(cell)) {
                    transformer.renderCell(cell);
                    cells.put(column.getString("name"), new JSONObject(cell.getRenderedAttributes()));
                }
            }
            rendered.put(cells);
        }
        return new JSONObject().put("view", name).put("total", total).put("page", page).put("limit", limit).put("rows", rendered);
    }

    private static String or(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }

    /** The sortColumn and sortOrder parameters, or the view's sort; only a column of the view sorts. */
    private static String sortClause(JSONObject definition, HttpServletRequest request) {
        String[] sort = or(request.getParameter("sortColumn"), definition.optString("sort", "")).split("\\s+");
        String order = or(request.getParameter("sortOrder"), sort.length > 1 ? sort[1] : "asc");
        JSONArray columns = definition.getJSONArray("columns");
        for (int i = 0; i < columns.length(); i++) {
            if (columns.getJSONObject(i).getString("name").equalsIgnoreCase(sort[0])) {
                return " ORDER BY \"" + sort[0].toUpperCase(Locale.ROOT).replace("\"", "") + "\"" + ("desc".equalsIgnoreCase(order) ? " DESC" : " ASC");
            }
        }
        return "";
    }

    private static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The rows, each keyed by its column labels in upper case. */
    private static List<Map<String, Object>> read(Connection conn, String sql, List<Object> params) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        PreparedStatement ps = conn.prepareStatement(sql);
        RelationalAPI.bind(ps, params);
        DataSet ds = new DataSet(ps.executeQuery(), ps);
        try {
            while (ds.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= ds.getColumnCount(); i++) {
                    row.put(ds.getColumnName(i).toUpperCase(Locale.ROOT), ds.getValue(i));
                }
                rows.add(row);
            }
        } finally {
            ds.close();
        }
        return rows;
    }

    /** A chart's entries; with type=dial, the data of a dial chart. The request parameters go to the producer. */
    private JSONObject graph(String name, HttpServletRequest request) throws Exception {
        GraphDataProducer producer = (GraphDataProducer) hook("graph.producer");
        HashMap parameters = new HashMap();
        for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
            parameters.put(p.getKey(), p.getValue()[0]);
        }
        JSONObject answer = new JSONObject().put("graph", name);
        if ("dial".equals(request.getParameter("type"))) {
            return answer.put("data", producer.getGraphDataForDialMap(name, parameters));
        }
        LinkedList<GraphEntry> entries = producer.getGraphColumnsWithValues(name, parameters);
        JSONArray array = new JSONArray();
        for (int i = 0; entries != null && i < entries.size(); i++) {
            array.put(entries.get(i).toJSON());
        }
        return answer.put("entries", array);
    }

    /** The stored messages (table MsgContent) as the handlers leave them; a message a handler hides is left out. */
    private JSONArray messages(HttpServletRequest request) throws Exception {
        MultivaluedHashMap<String, String> attributes = new MultivaluedHashMap<>();
        for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
            attributes.put(p.getKey(), Arrays.asList(p.getValue()));
        }
        ArrayList<Long> customers = new ArrayList<>(Arrays.asList(CustomerInfoUtil.getInstance().getCustomerId()));
        Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        JSONArray shown = new JSONArray();
        Iterator it = DataAccess.get("MsgContent", (com.adventnet.ds.query.Criteria) null).getRows("MsgContent");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Map message = MessageProvider.getInstance().getI18NMessageMap(row);
            Properties stored = new Properties();
            for (String col : row.getColumns()) {
                if (row.get(col) != null) {
                    stored.setProperty(col, String.valueOf(row.get(col)));
                }
            }
            Properties display = new Properties();
            for (String handlerClass : HostRegistrations.list("message.handler")) {
                MsgHandler handler = (MsgHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
                message = message == null ? null : handler.modifyMessageContent(row, userId, customers, attributes);
                display = handler.modifyMsgProperty(display, stored, request);
            }
            if (message != null) {
                JSONObject json = new JSONObject().put("name", message.get("name")).put("title", message.get("title"))
                        .put("content", I18N.getMsg(String.valueOf(message.get("content"))));
                for (String key : display.stringPropertyNames()) {
                    json.put(key, display.getProperty(key));
                }
                shown.put(json);
            }
        }
        return shown;
    }
}
