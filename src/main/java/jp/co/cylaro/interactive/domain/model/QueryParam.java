/*
 * A single query parameter with a required key and an optional value; equality and hash use the
 * key alone, so ParamList treats two params with the same key as the same entry.
 */
package jp.co.cylaro.interactive.domain.model;

import jp.co.cylaro.interactive.commons.StringUtils;

public class QueryParam {
	private String key = null;
	private String value = null;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public QueryParam(String key, String value) {
		super();
		// The key must pass this check, but value is never checked and may be null.
		if (StringUtils.isEmpty(key)) {
			throw new IllegalArgumentException("key is not found");
		}
		this.key = key;
		this.value = value;
	}

	@Override
	public boolean equals(Object object) {
		if(object instanceof QueryParam) {
			return ((QueryParam)object).key.equals(this.key);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.key.hashCode();
	}
	
	@Override
	public String toString() {
		return "[key]" + key + ",[value]" + value;
	}
}
