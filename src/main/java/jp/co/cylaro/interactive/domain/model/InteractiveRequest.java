/*
 * Pairs a request identity with the query parameters sent with it; the setters return this so
 * calls can be chained.
 */
package jp.co.cylaro.interactive.domain.model;

import java.util.ArrayList;

import jp.co.cylaro.interactive.commons.StringUtils;

public class InteractiveRequest {
	private Identity identity = null;
	private ParamList params = null;

	public Identity getIdentity() {
		return identity;
	}

	public ParamList getParams() {
		return params;
	}

	public InteractiveRequest setIdentity(Identity identity) {
		this.identity = identity;
		return this;
	}

	public InteractiveRequest setParams(ParamList params) {
		this.params = params;
		return this;
	}

	public InteractiveRequest() {
		super();
		// Starts with an empty list, so getParams returns null only after setParams(null).
		this.params = new ParamList(new ArrayList<QueryParam>());
	}

	/**
	 * Identity value compared by content, so equal values give equal hash codes and can serve as a
	 * map or set key.
	 */
	public static class Identity {
		private String value = null;

		public String getValue() {
			return value;
		}

		public Identity(String value) {
			super();
			// A value that StringUtils.isEmpty rejects throws here, so no instance is created for
			// it; equals and hashCode read value without a null check.
			if (StringUtils.isEmpty(value)) {
				throw new IllegalArgumentException("invalid identity : "
						+ value);
			}
			this.value = value;
		}

		@Override
		public boolean equals(Object object) {
			if(object instanceof Identity) {
				return ((Identity)object).value.equals(this.value);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return this.value.hashCode();
		}
		
		@Override
		public String toString() {
			return value;
		}
	}
}
