/*
 * Stores and reads filter rules attached to a configuration data item, and turns them into JSON
 * for a web client or an agent. Each rule's type and four flags are packed into one integer
 * (RULE_TYPE_DETAILS), and its brace group plus end markers into another (ORDER_OF_RULE);
 * getRuleValues and getNextRule unpack what constructRuleSaveJSON and calculate pack. On save,
 * calculate parses a parenthesised expression of rule keys, gives each rule its group and flags,
 * and hands it to saveRuleJSON, which adds rows to the caller's DataObject and passes the rule to
 * a type-specific fetcher. On read, getRuleArrayForConfigData decodes stored rows,
 * getRulesJSONForRules names them RULE_1..RULE_n and rebuilds the expression string, and the
 * convert methods merge in each fetcher's rule_value.
 */
package com.me.bmp.server.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; the only shared state is the static type-to-fetcher table, filled once
 * when the class loads and only read afterwards.
 */
public class RuleCalculator {
	
	/**
	 * Maps a rule type number, as stored in BSPRuleTypes.RULE_TYPE, to the RuleDataFetcher class
	 * that getRuleJSON and saveRuleJSON instantiate by reflection; only types 1 to 4 have an
	 * entry.
	 */
	private static HashMap<Integer, String> ruletypes;
	
	static {
		ruletypes = new HashMap<Integer, String>();
	
		ruletypes.put(1, "com.me.bmp.server.rules.TimeRuleDataFetcher");
		ruletypes.put(2, "com.me.bmp.server.rules.UrlRuleDataFetcher");
		ruletypes.put(3, "com.me.bmp.server.rules.FileTypeRuleDataFetcher");
		ruletypes.put(4, "com.me.bmp.server.rules.FileSizeRuleDataFetcher");
		
	}
	
	/**
	 * Splits a packed RULE_TYPE_DETAILS value into the base rule type and four 0/1 flags. Each XOR
	 * clears only a bit that was found set, so the low bits remain; for example 0x3002 gives type
	 * 2, and 1, enable 1, greater 0, range 0. It reverses the packing done in
	 * constructRuleSaveJSON.
	 */
	public JSONObject getRuleValues(int type) throws JSONException{
		
		// flags above the rule type: 0x1000 and, 0x2000 enable, 0x4000 greater, 0x8000 range
		int and = (0x1000&type)==0x1000?1:0;
		int enable = (0x2000&type)==0x2000?1:0;
		int greater = (0x4000&type)==0x4000?1:0;
		int range = (0x8000&type)==0x8000?1:0;
		int ruletype = type ^ (and==1?0x1000:0) ^ (enable==1?0x2000:0) ^ 
					   (greater==1?0x4000:0) ^ (range==1?0x8000:0);
		
		JSONObject response = new JSONObject();
		response.put("type", ruletype);
		response.put("enable", enable);
		response.put("greater", greater);
		response.put("range", range);
		response.put("and", and);
		
		return response;
	}
	
	/**
	 * Reads the stored rules of one config data item and shapes them for the web client; the agent
	 * variant below differs only in the final conversion.
	 */
	public JSONObject getRuleJSONForConfigData(Long configData) throws DataAccessException, JSONException, IllegalAccessException, ClassNotFoundException, InstantiationException{
		JSONObject jsonObject = getRulesJSONForRules(getRuleArrayForConfigData(configData));
		convertToWebClientJSON(jsonObject);
		return jsonObject;
	}
	
	public JSONObject getRuleJSONAgentForConfigData(Long configData) throws DataAccessException, JSONException, IllegalAccessException, ClassNotFoundException, InstantiationException{
		JSONObject jsonObject = getRulesJSONForRules(getRuleArrayForConfigData(configData));
		convertToAgentJSON(jsonObject);
		return jsonObject;
	}

	/**
	 * Loads every relation row for the config data item together with its filter and rule type
	 * rows, so later lookups run against this in-memory DataObject rather than the database.
	 */
	public DataObject getRuleDO(Long configDataId) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BSPRuleConfigRelation"));
		selectQuery.addJoin(new Join("BSPRuleConfigRelation", "BSPRuleFilters", new String[]{"RULE_FILTER_ID"}, new String[]{"RULE_FILTER_ID"}, 2));
		selectQuery.addJoin(new Join("BSPRuleFilters", "BSPRuleTypes",new String[]{"RULE_TYPE"},new String[]{"RULE_TYPE"},2));
		selectQuery.addSelectColumn(new Column("BSPRuleConfigRelation","*"));
		selectQuery.addSelectColumn(new Column("BSPRuleFilters","*"));
		selectQuery.addSelectColumn(new Column("BSPRuleTypes","*"));
		selectQuery.setCriteria(new Criteria(new Column("BSPRuleConfigRelation", "CONFIG_DATA_ID"), configDataId, 0));
		return DataAccess.get(selectQuery);
	}
	
	/**
	 * Returns one JSON object per relation row, in the DataObject's iteration order, holding the
	 * decoded type flags, the raw ORDER_OF_RULE (still carrying its 0x8000/0x4000 markers) and the
	 * filter id. An item with no rules yields an empty array.
	 */
	public JSONArray getRuleArrayForConfigData(Long configData) throws DataAccessException, JSONException {
		DataObject dataObject =getRuleDO(configData);
		Iterator itr = dataObject.getRows("BSPRuleConfigRelation");
		JSONArray jsonArray = new JSONArray();
		while(itr.hasNext()){
			
			Row configRow = (Row) itr.next();
			int orderOfRule = (Integer)configRow.get("ORDER_OF_RULE");
			
			// The matching filter row is found by id inside the already loaded DataObject.
			Row filterRow = dataObject.getRow("BSPRuleFilters",new Criteria(new Column("BSPRuleFilters", "RULE_FILTER_ID"), configRow.get("RULE_FILTER_ID"), 0));
			int ruleTypeDetails = (Integer)filterRow.get("RULE_TYPE_DETAILS");
			JSONObject jsonObject = getRuleValues(ruleTypeDetails);
			jsonObject.put("order_of_rule", orderOfRule);
			jsonObject.put("rule_filter_id", configRow.get("RULE_FILTER_ID"));
			jsonArray.put(jsonObject);
		}
		
		return jsonArray;
	}

	/**
	 * Keys each rule as RULE_1, RULE_2 and so on by its position in the input array, not by its
	 * stored order, and collects name, order and and-flag for the expression builder. With no
	 * rules, no rule_execution_order key is added.
	 */
	public JSONObject getRulesJSONForRules(JSONArray jsonArray) throws JSONException, DataAccessException, IllegalAccessException, InstantiationException, ClassNotFoundException {
		JSONObject jsonObject = new JSONObject();
		JSONArray ruleOrderJSONArray = new JSONArray(); 
		for(int i=0;i<jsonArray.length();i++){
			JSONObject temp = jsonArray.getJSONObject(i);
			jsonObject.put("RULE_"+(i+1), temp);
			
			JSONObject tempOrder = new JSONObject();
			tempOrder.put("rule_name", "RULE_"+(i+1));
			tempOrder.put("rule_order", temp.getInt("order_of_rule"));
			tempOrder.put("rule_operation", temp.getInt("and"));
			ruleOrderJSONArray.put(tempOrder);
			
		}
		if(ruleOrderJSONArray.length()>0){
			jsonObject.put("rule_execution_order", getRuleOrderExecution(ruleOrderJSONArray));
		}
		
		return jsonObject;
	}

	/**
	 * Looks up the rule type row for the object's type and asks the matching fetcher for the
	 * rule's data, returning it under rule_value. If no type row exists, an empty object is
	 * returned and callers merge nothing.
	 */
	public JSONObject getRuleJSON(JSONObject jsonObject) throws JSONException, DataAccessException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BSPRuleTypes"));
		selectQuery.addSelectColumn(new Column("BSPRuleTypes","*"));
		selectQuery.setCriteria(new Criteria(new Column("BSPRuleTypes", "RULE_TYPE"), jsonObject.getInt("type"), 0));
		DataObject dataObject = DataAccess.get(selectQuery);
		JSONObject jsonObject1 = new JSONObject();
		if(dataObject!=null && (!dataObject.isEmpty())){
			Row bspFilterRow = dataObject.getRow("BSPRuleTypes");
			if(bspFilterRow!=null){
				int ruletype = (Integer)bspFilterRow.get("RULE_TYPE");
				String rule_executor = ruletypes.get(ruletype);
				RuleDataFetcher ruleDataFetcher = (RuleDataFetcher) Class.forName(rule_executor).newInstance();
				jsonObject1.put("rule_value", ruleDataFetcher.getRuleData(jsonObject));
			}
		}
		return jsonObject1;
	}
	
	/**
	 * Only keys containing the uppercase text RULE_ are processed, so the lowercase
	 * rule_execution_order key passes through untouched. Each rule gets its rule_value merged in,
	 * type renamed to rule_type, type 2 and type 1 values reshaped, and the order and filter id
	 * removed; the and flag stays for the agent.
	 */
	public void convertToAgentJSON(JSONObject jsonObject) throws JSONException, ClassNotFoundException, InstantiationException, DataAccessException, IllegalAccessException{
		Iterator iter = jsonObject.keys();
		
		while(iter.hasNext()){
			String key=(String) iter.next();
			if(key.contains("RULE_")){
				JSONObject jsonObject1=getRuleJSON(jsonObject.getJSONObject(key));
				
				Iterator itr=jsonObject1.keys();
				while (itr.hasNext()) {
					String key1 = (String) itr.next();
					jsonObject.getJSONObject(key).put(key1, jsonObject1.get(key1));
				}
				JSONUtil.renameKey(jsonObject.getJSONObject(key), "type", "rule_type");
				if(jsonObject.getJSONObject(key).getInt("rule_type") == 2){
					jsonObject.getJSONObject(key).put("rule_value",convertTheUrlDetailsForAgent(jsonObject.getJSONObject(key).getJSONObject("rule_value")));
				}else if(jsonObject.getJSONObject(key).getInt("rule_type") == 1){
					jsonObject.getJSONObject(key).put("rule_value",convertTimeDetailsForAgent(jsonObject.getJSONObject(key).get("rule_value")));
				}
				jsonObject.getJSONObject(key).remove("order_of_rule");
				jsonObject.getJSONObject(key).remove("rule_filter_id");
			}
		}
	}
	
	/**
	 * Flattens URL rule data into one sites array: a single site object or an array of sites is
	 * accepted, type 3 entries lose a leading "*." from the url (so "*.example.com" becomes
	 * "example.com"), and each site group is appended as an entry of type 5 whose url is the group
	 * id.
	 */
	private JSONObject convertTheUrlDetailsForAgent(JSONObject jsonObject) throws JSONException{
		JSONArray sites = new JSONArray();
		JSONObject jsonObject2 = new JSONObject();
		if(jsonObject.has("sites")){
			if(jsonObject.get("sites") instanceof JSONArray){
				sites = jsonObject.getJSONArray("sites");
				for(int i=0;i<sites.length();i++){
					JSONObject tempp = sites.getJSONObject(i);
					if(tempp.getInt("type") == 3){
						tempp.put("url", tempp.getString("url").replaceFirst("\\*\\." , ""));
					}
				}
			}else{
				JSONObject jsonObject1 = jsonObject.getJSONObject("sites");
				sites.put(jsonObject1);
				if(jsonObject1.getInt("type") == 3){
					jsonObject1.put("url", jsonObject1.getString("url").replaceFirst("\\*\\." , ""));
				}
			}	
		}else{
			// Without a sites key the returned sites array is filled only from site groups, and
			// stays empty if there are none.
			jsonObject.put("sites", new JSONArray());
		}
		if(jsonObject.has("site_groups")){
			if(jsonObject.get("site_groups") instanceof JSONArray){
				JSONArray siteGroups = jsonObject.getJSONArray("site_groups");
				for(int i=0;i<siteGroups.length();i++){
					JSONObject jsonObject1 = new JSONObject();
					JSONObject siteG = siteGroups.getJSONObject(i);
					jsonObject1.put("url", siteG.get("id"));
					jsonObject1.put("type", 5);
					sites.put(jsonObject1);
				}
			}else{
				JSONObject jsonObject1 = new JSONObject();
				JSONObject siteG = jsonObject.getJSONObject("site_groups");
				jsonObject1.put("url", siteG.get("id"));
				jsonObject1.put("type", 5);
				sites.put(jsonObject1);
			}
		}
		jsonObject2.put("sites", sites);
		return jsonObject2;
	}
	
	/**
	 * Time rule data is passed through unchanged, wrapped under a range key.
	 */
	private JSONObject convertTimeDetailsForAgent(Object obj) throws JSONException{
		JSONArray sites = null;
		JSONObject jsonObject2 = new JSONObject();
		jsonObject2.put("range", obj);
		return jsonObject2;
	}
	
	/**
	 * Unlike the agent conversion, a failing lookup for one rule is logged and that rule keeps its
	 * fields without rule_value, while the other rules are still processed; a JSONException still
	 * propagates. The type key is kept here and the and flag removed.
	 */
	public void convertToWebClientJSON(JSONObject jsonObject) throws JSONException{
		Iterator iter = jsonObject.keys();
		
		while(iter.hasNext()){
			String key=(String) iter.next();
			if(key.contains("RULE_")){
				JSONObject jsonObject1 = null;
				try {
					jsonObject1 = getRuleJSON(jsonObject.getJSONObject(key));
					Iterator iterator=jsonObject1.keys();
					while(iterator.hasNext()){
						String key1 = (String) iterator.next();
						jsonObject.getJSONObject(key).put(key1, jsonObject1.get(key1));
					}
				} catch (DataAccessException e) {
					Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in creating rules json", e);
				} catch (ClassNotFoundException e) {
					Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in creating rules json", e);
				} catch (IllegalAccessException e) {
					Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in creating rules json", e);
				} catch (InstantiationException e) {
					Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in creating rules json", e);
				}
				jsonObject.getJSONObject(key).remove("and");
				jsonObject.getJSONObject(key).remove("rule_filter_id");
				jsonObject.getJSONObject(key).remove("order_of_rule");
			}
		}
	}
	
	/**
	 * Builds the full expression by fetching brace groups 1, 2, 3 and so on and nesting each onto
	 * the result from the left, using the operator the previous group recorded, and stops at the
	 * first group without next_operation. Groups "(RULE_1 & RULE_2)" with next_operation " | " and
	 * "(RULE_3)" give "((RULE_1 & RULE_2) | (RULE_3))".
	 */
	public String getRuleOrderExecution(JSONArray ruleOrderArray) throws JSONException{
		int j = 1;
		JSONObject ruleJSON = getNextRule(ruleOrderArray, j);
		String rule = ruleJSON.getString("rule");
		while(ruleJSON.has("next_operation")){//if nextOpeation is not there then next rule is null
			j++;
			if(ruleJSON.has("next_operation")){
				String nextOperation = ruleJSON.getString("next_operation");
				ruleJSON = getNextRule(ruleOrderArray, j);
				rule = addParanthesis(rule, nextOperation, ruleJSON.getString("rule"));
			}
		}
		return rule;
		
	}
	
	/**
	 * Collects, in array order, every rule whose order equals the requested group number once the
	 * two marker bits are stripped. Non-closing rules are followed by their own operator; the
	 * closing rule adds ")" and, unless it also ends the expression, stores its operator as
	 * next_operation to join the next group. The text is balanced only when the closing rule comes
	 * last among its group; with no match, rule is just "(".
	 */
	public JSONObject getNextRule(JSONArray ruleOrderArray,int nextRule) throws JSONException{
		JSONObject ruleJSON = new JSONObject();
		StringBuilder stringBuilder = new StringBuilder("(");
		for(int i=0;i<ruleOrderArray.length();i++){
			JSONObject temp = ruleOrderArray.getJSONObject(i);
			int order=temp.getInt("rule_order");
			boolean close = false;
			boolean end = false;
			// 0x8000 marks the last rule in a brace, 0x4000 the last rule overall
			if(((0x8000&order)==0x8000)){
				close = true;
				order = order^0x8000;
			}
			if(((0x4000&order)==0x4000)){
				end = true;
				order = order^0x4000;
			}
			if(order==nextRule){
				stringBuilder.append(temp.getString("rule_name"));
				if(!close){
					stringBuilder.append(temp.getInt("rule_operation")==1?" & ":" | ");
				}else{
					stringBuilder.append(")");
					if(!end){
						ruleJSON.put("next_operation", temp.getInt("rule_operation")==1?" & ":" | ");
					}
				}
			}
		}
		ruleJSON.put("rule", stringBuilder.toString());
		return ruleJSON;
		
		
	}

	/**
	 * Wraps a binary expression in one pair of parentheses: "(R1)", " | ", "(R2)" gives "((R1) |
	 * (R2))".
	 */
	public String addParanthesis(String a, String operation, String b) {
		StringBuilder stringBuilder = new StringBuilder("(");
		stringBuilder.append(a);
		stringBuilder.append(operation);
		stringBuilder.append(b);
		stringBuilder.append(")");
		return stringBuilder.toString();
	}
	
	
	/**
	 * Saves one rule into the caller's DataObject. A rule without rule_filter_id is treated as new
	 * and gets filter and relation rows first, and the new id is written back into the JSON before
	 * the fetcher runs. The fetcher class is chosen from RULE_TYPE as read back from BSPRuleTypes.
	 */
	public void saveRuleJSON(JSONObject jsonObject,DataObject dataObject ) throws Exception{
		Object ruleFilterId = jsonObject.opt("rule_filter_id");
		if(ruleFilterId==null){
			ruleFilterId = populateRuleFilter(jsonObject, dataObject);
			jsonObject.put("rule_filter_id", ruleFilterId);
		}
		int ruleType = (Integer) DBUtil.getValueFromDB("BSPRuleTypes", "RULE_TYPE", jsonObject.getInt("RULE_TYPE"), "RULE_TYPE");
		String ruleExec = ruletypes.get(ruleType);
		RuleDataFetcher ruleDataFetcher = (RuleDataFetcher) Class.forName(ruleExec).newInstance();
		ruleDataFetcher.addOrUpdateRuleData(jsonObject,dataObject);
	}

	/**
	 * Adds a filter row holding the rule type and the packed type_details from
	 * constructRuleSaveJSON, plus a relation row tying it to the data object's ConfigDataItem row
	 * with the rule's order, which for a closing rule already includes the marker bits set by
	 * calculate. The data object must already hold a ConfigDataItem row.
	 */
	private Object populateRuleFilter(JSONObject jsonObject,
			DataObject dataObject) throws JSONException, DataAccessException {
		
		Row ruleFilter = new Row("BSPRuleFilters");
		ruleFilter.set("RULE_TYPE", jsonObject.getInt("RULE_TYPE"));
		ruleFilter.set("RULE_TYPE_DETAILS",jsonObject.getInt("type_details"));
		dataObject.addRow(ruleFilter);
		
		Row ruleConfigRel = new Row("BSPRuleConfigRelation");
		ruleConfigRel.set("CONFIG_DATA_ID", dataObject.getRow("ConfigDataItem").get("CONFIG_DATA_ITEM_ID"));
		ruleConfigRel.set("RULE_FILTER_ID", ruleFilter.get("RULE_FILTER_ID"));
		ruleConfigRel.set("ORDER_OF_RULE",jsonObject.getInt("order"));
		dataObject.addRow(ruleConfigRel);
		return ruleFilter.get("RULE_FILTER_ID");
		
	}

	/**
	 * Parses RULE_EXECUTION_ORDER into brace groups and saves each referenced rule with its group
	 * number, and-flag and end markers. Spaces are removed and the text uppercased, so rule keys
	 * in jsonObject must be uppercase names such as RULE_1 to be found.
	 */
	public void calculate(JSONObject jsonObject) throws Exception {
		DataObject dataObject = (DataObject) jsonObject.get("data_object");
		String s = jsonObject.getString("RULE_EXECUTION_ORDER");
		s = s.replaceAll(" ", "");
		s = s.toUpperCase();
		Stack<String> stack = new Stack<String>();
		Queue<String> queue = new LinkedBlockingQueue<String>();
		char arr[] = s.toCharArray();
		StringBuilder sb = new StringBuilder();
		// First pass: text between parentheses is collected as one token; a closing parenthesis
		// moves that token to the queue, and an opening one after a finished group first moves the
		// operator before it to the queue. For "(RULE_1&RULE_2)|(RULE_3)" the queue becomes
		// "RULE_1&RULE_2", "|", "RULE_3".
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == ' ') {
				continue;
			} else if (arr[i] == '(' || arr[i] == ')') {
				if (sb.length() > 0) {
					stack.push(sb.toString());
					sb = new StringBuilder();
				}
				if (arr[i] == ')') {
					while (!stack.isEmpty()) {
						String top = stack.pop();
						if (top.equals("(")) {
							break;
						}
						queue.add(top);
					}
					continue;
				} else if (arr[i] == '(') {
					if (queue.size() > 0) {
						queue.add(stack.pop());
					}
				}
				stack.push(new String(new char[] { arr[i] }));
			} else {
				sb.append(arr[i]);
				if (i == arr.length - 1) {
					stack.push(sb.toString());
				}
			}
		}
		int order = 0;
		String nextRule = "";
		// Second pass: each group token is taken from the queue, with order counting groups from
		// 1; the operator token between two groups is consumed when the earlier group ends.
		do {
			order++;
			String rule = queue.remove();
			if(rule == null || rule.isEmpty()){
				rule = nextRule;
			}
			Pattern pattern = Pattern.compile("&|\\|");
			Matcher m = pattern.matcher(rule);
			int start = 0;
			int stop = 0;
			String ruleKey = "";
			String nextRuleKey = "";
			int and = 0;
			int order1 = order;
			// Every rule followed by an operator inside the group is saved with the plain group
			// number, and with and=1 when that operator is &; in the example RULE_1 gets order 1
			// and and=1.
			while (m.find()) {
				order1 = order;
				JSONObject ruleJSON = new JSONObject();
				ruleKey = rule.substring(stop,m.start());
				start = m.start();
				stop = m.end();
				if (!rule.isEmpty() && jsonObject.has(ruleKey)) {
					String oper =  rule.substring(m.start(), m.end());
					ruleJSON = jsonObject.getJSONObject(ruleKey);
					if(oper.equalsIgnoreCase("&")){
						ruleJSON.put("and", 1);
					}
					ruleJSON.put("order", order1);
					constructRuleSaveJSON(ruleJSON);
					saveRuleJSON(ruleJSON,dataObject);
				}
			}
			String nextKey = rule.substring(stop);
			Matcher pattern1 = pattern.matcher(nextKey);
			String oper = "";
			if (pattern1.find()) {
				oper = nextKey.substring(pattern1.start(), pattern1.end());
				nextRuleKey = nextKey.substring(pattern1.end());
			} else {
				nextRuleKey = nextKey;
			}
			
			
			JSONObject ruleJSON = jsonObject.getJSONObject(nextRuleKey);
			ruleJSON.put("last_in_brace", 1);
			// The closing rule gets order plus 0x8000, and 0x4000 more if no tokens remain; its
			// and flag comes from the operator joining it to the next group. In the example RULE_2
			// is saved with order 32769 and and 0 because "|" follows, and RULE_3 with 2 + 32768 +
			// 16384 = 49154, which getNextRule reduces back to group 2.
			order1 = order + 32768 ;
			if (queue.size() == 0) {
				order1 += 16384;
			}else{
				oper = queue.remove();
			}
			if(!oper.isEmpty() && oper.equalsIgnoreCase("&")){
				ruleJSON.put("and", 1);
				nextRule = oper;
			}else if(!oper.isEmpty()){
				nextRule = oper;
			}
			ruleJSON.put("order", order1);
			constructRuleSaveJSON(ruleJSON);
			saveRuleJSON(ruleJSON,dataObject);
		} while (!queue.isEmpty() && !nextRule.isEmpty());
	}

	/**
	 * Packs the rule type and 0/1 flags into type_details by adding 4096, 8192, 16384 and 32768
	 * for and, enable, greater and range; RULE_TYPE 2 with and and enable gives 2 + 4096 + 8192 =
	 * 12290, which getRuleValues decodes back. This only decodes correctly when RULE_TYPE is below
	 * 4096 and each flag is 0 or 1; missing flags count as 0.
	 */
	public void constructRuleSaveJSON(JSONObject ruleJSON) throws JSONException {
		int enable = ruleJSON.optInt("ENABLE", 0);
		int range = ruleJSON.optInt("RANGE", 0);
		int greater = ruleJSON.optInt("GREATER", 0);
		int and = ruleJSON.optInt("and", 0);
		int last_rule = ruleJSON.optInt("last_rule", 0);
		int last_in_brace = ruleJSON.optInt("last_in_brace",0);
		ruleJSON.put("and", and);
		int type = ruleJSON.getInt("RULE_TYPE");
		type += and*4096;
		type += enable*8192;
		type += greater*16384;
		type += range*32768;
		
		// rule_order adds the marker bits from last_in_brace and last_rule to order;
		// populateRuleFilter stores order, not rule_order.
		int order = ruleJSON.getInt("order");
		order += last_in_brace*32768;
		order += last_rule*16384;
		
		ruleJSON.put("type_details", type);
		ruleJSON.put("rule_order", order);
	}

}
