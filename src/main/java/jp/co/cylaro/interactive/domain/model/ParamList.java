/*
 * Ordered list of key/value query parameters, used mostly as a fixed value. The constructor copies
 * the given list, and with, concat, without, clone and both URL-encoding methods each return a new
 * ParamList, leaving the receiver as it was. clear is the one method that changes the list in
 * place. Key lookups scan in order with String.equals, so the first param with a key wins, and
 * removal relies on QueryParam equality by key.
 */
package jp.co.cylaro.interactive.domain.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParamList implements Cloneable {

	private List<QueryParam> params = null;

	public ParamList(List<QueryParam> params) {
		super();
		// Copy, so later changes to the caller's list do not show up here.
		this.params = new ArrayList<QueryParam>(params);
	}
	
	public ParamList with(QueryParam param) {
		List<QueryParam> params = new ArrayList<QueryParam>(this.params);
		params.add(param);
		return new ParamList(params);
	}
	
	public ParamList concat(ParamList other) {
		List<QueryParam> params = new ArrayList<QueryParam>(this.params);
		params.addAll(other.getParams());
		return new ParamList(params);
	}
	
	public List<QueryParam> getParams() {
		// Read-only view; writing to it throws UnsupportedOperationException.
		return Collections.unmodifiableList(this.params);
	}
	
	public Map<String, String> toMap() {
		// When keys repeat, later params overwrite earlier ones in the map.
		Map<String, String> map = new HashMap<String, String>();
		for(QueryParam param : params) {
			map.put(param.getKey(), param.getValue());
		}
		return map;
	}
	
	public void clear() {
		// Changes this list in place; copies made earlier by with, clone and the other methods
		// keep their params.
		this.params.clear();
	}
	
	@Override
	public ParamList clone() {
		// Shallow: a new list holding the same QueryParam objects.
		return new ParamList(this.params);
	}
	
	public boolean containsKey(String key) {
		for(QueryParam item : params) {
			if(item.getKey().equals(key)) {
				return true;
			}
		}
		return false;
	}
	
	// Params of other come first (overriding same keys), then the remaining own params.
	public List<QueryParam> mergeWith(ParamList other) {
		// Example: this [a=1, b=2] merged with other [b=9, c=3] gives [b=9, c=3, a=1]; b is taken
		// from other and dropped from result, c is added, then the leftover a follows.
		List<QueryParam> list = new ArrayList<QueryParam>(0);
		// Working copy from which each key overridden by other is removed.
		ParamList result = new ParamList(this.params);
		for(QueryParam item : other.getParams()) {
			if(result.containsKey(item.getKey())) {
				list.add(other.getParam(item.getKey()));
				result = result.without(other.getParam(item.getKey()));
			} else {
				list.add(new QueryParam(item.getKey(), item.getValue()));
			}
		}
		list.addAll(result.getParams());
		return list;
	}
	
	public ParamList urlEncodeValues(String charset)
			throws UnsupportedEncodingException {
		List<QueryParam> list = new ArrayList<QueryParam>();
		for(QueryParam param : params) {
			// Encodes values only; URLEncoder turns a space into "+", and an unsupported charset
			// throws UnsupportedEncodingException.
			list.add(new QueryParam(param.getKey(), URLEncoder.encode(param.getValue(), charset)));
		}
		return new ParamList(list);
	}
	
	public ParamList urlEncodeKeys(String charset, List<String> keys)
			throws UnsupportedEncodingException {
		// Null or empty keys means nothing is encoded, so a plain copy is returned.
		if(keys == null || keys.size() == 0){
			return new ParamList(this.params);
		}
		List<QueryParam> encoded = new ArrayList<QueryParam>();
		for(QueryParam param : params) {
			boolean flag = false;
			for(String key : keys) {
				// Example: keys [q] with params [q=a b, r=c] gives [q=a+b, r=c].
				if(param.getKey().equals(key)){
					encoded.add(new QueryParam(param.getKey(), URLEncoder.encode(param.getValue(), charset)));
					flag = true;
				}
			}
			// Params whose key is not listed pass through unencoded.
			if(!flag) {
				encoded.add(new QueryParam(param.getKey(),param.getValue()));
			}
		}
		return new ParamList(encoded);
	}
	
	public QueryParam getParam(String key) {
		for(QueryParam param : params) {
			if(param.getKey().equals(key)) {
				return param;
			}
		}
		// A missing key throws instead of returning null; mergeWith checks containsKey before
		// calling this.
		throw new IllegalArgumentException("key is not found : " + key);
	}
	
	public ParamList without(QueryParam target) {
		List<QueryParam> params = new ArrayList<QueryParam>(this.params);
		// List.remove uses QueryParam.equals, so the first param with the target's key is removed,
		// whatever its value.
		params.remove(target);
		return new ParamList(params);
	}
	
	public int size() {
		return this.params.size();
	}
	
}
