/*
 * Fixed set of optional string options in slots 1 to 9 and 14 to 20, built through the nested
 * Builder and turned into query parameters. The Builder collects values through chained setters,
 * build copies them into a new VrOptions, and toParams emits a vr_optN param for each slot that is
 * not null, in ascending slot order. VrOptions itself has no setters, so an instance does not
 * change after build.
 */
package jp.co.cylaro.interactive.domain.model;

import java.util.ArrayList;
import java.util.List;

public class VrOptions {
	private String option1 = null;
	private String option2 = null;
	private String option3 = null;
	private String option4 = null;
	private String option5 = null;
	private String option6 = null;
	private String option7 = null;
	private String option8 = null;
	private String option9 = null;
	private String option14 = null;
	private String option15 = null;
	private String option16 = null;
	private String option17 = null;
	private String option18 = null;
	private String option19 = null;
	private String option20 = null;

	/**
	 * Private, so instances come only from Builder.build; each slot is copied, so later Builder
	 * calls do not alter this instance.
	 */
	private VrOptions(Builder builder) {
		super();
		this.option1 = builder.option1;
		this.option2 = builder.option2;
		this.option3 = builder.option3;
		this.option4 = builder.option4;
		this.option5 = builder.option5;
		this.option6 = builder.option6;
		this.option7 = builder.option7;
		this.option8 = builder.option8;
		this.option9 = builder.option9;
		this.option14 = builder.option14;
		this.option15 = builder.option15;
		this.option16 = builder.option16;
		this.option17 = builder.option17;
		this.option18 = builder.option18;
		this.option19 = builder.option19;
		this.option20 = builder.option20;
	}

	public String getOption1() {
		return option1;
	}
	public String getOption14() {
		return option14;
	}
	public String getOption15() {
		return option15;
	}
	public String getOption16() {
		return option16;
	}
	public String getOption17() {
		return option17;
	}
	public String getOption18() {
		return option18;
	}
	public String getOption19() {
		return option19;
	}
	public String getOption2() {
		return option2;
	}
	public String getOption20() {
		return option20;
	}
	public String getOption3() {
		return option3;
	}
	public String getOption4() {
		return option4;
	}
	public String getOption5() {
		return option5;
	}
	public String getOption6() {
		return option6;
	}
	public String getOption7() {
		return option7;
	}
	public String getOption8() {
		return option8;
	}
	public String getOption9() {
		return option9;
	}

	/**
	 * Example: with option1 "x" and option15 "y" set and the rest null, the result is [vr_opt1=x,
	 * vr_opt15=y]; an empty string would be kept, since only null is skipped.
	 */
	public List<QueryParam> toParams() {
		List<QueryParam> list = new ArrayList<QueryParam>(0);
		// Each slot maps to the key vr_opt plus its number; null leaves the option out of the
		// request.
		if (getOption1() != null) {
			list.add(new QueryParam("vr_opt1", getOption1()));
		}
		if (getOption2() != null) {
			list.add(new QueryParam("vr_opt2", getOption2()));
		}
		if (getOption3() != null) {
			list.add(new QueryParam("vr_opt3", getOption3()));
		}
		if (getOption4() != null) {
			list.add(new QueryParam("vr_opt4", getOption4()));
		}
		if (getOption5() != null) {
			list.add(new QueryParam("vr_opt5", getOption5()));
		}
		if (getOption6() != null) {
			list.add(new QueryParam("vr_opt6", getOption6()));
		}
		if (getOption7() != null) {
			list.add(new QueryParam("vr_opt7", getOption7()));
		}
		if (getOption8() != null) {
			list.add(new QueryParam("vr_opt8", getOption8()));
		}
		if (getOption9() != null) {
			list.add(new QueryParam("vr_opt9", getOption9()));
		}
		// Slots 10 to 13 have no field, so the keys jump from vr_opt9 to vr_opt14.
		if (getOption14() != null) {
			list.add(new QueryParam("vr_opt14", getOption14()));
		}
		if (getOption15() != null) {
			list.add(new QueryParam("vr_opt15", getOption15()));
		}
		if (getOption16() != null) {
			list.add(new QueryParam("vr_opt16", getOption16()));
		}
		if (getOption17() != null) {
			list.add(new QueryParam("vr_opt17", getOption17()));
		}
		if (getOption18() != null) {
			list.add(new QueryParam("vr_opt18", getOption18()));
		}
		if (getOption19() != null) {
			list.add(new QueryParam("vr_opt19", getOption19()));
		}
		if (getOption20() != null) {
			list.add(new QueryParam("vr_opt20", getOption20()));
		}
		// A new list on each call, so callers may change it without affecting this instance.
		return list;

	}
	
	@Override
	public String toString() {
		// Lists all sixteen slots, printing "null" for unset ones.
		return new StringBuilder()
				.append("[opt1]" + option1)
				.append(",[opt2]" + option2)
				.append(",[opt3]" + option3)
				.append(",[opt4]" + option4)
				.append(",[opt5]" + option5)
				.append(",[opt6]" + option6)
				.append(",[opt7]" + option7)
				.append(",[opt8]" + option8)
				.append(",[opt9]" + option9)
				.append(",[opt14]" + option14)
				.append(",[opt15]" + option15)
				.append(",[opt16]" + option16)
				.append(",[opt17]" + option17)
				.append(",[opt18]" + option18)
				.append(",[opt19]" + option19)
				.append(",[opt20]" + option20)
				.toString();
	}

	/**
	 * Mutable and reusable: every slot starts null, each setter returns the builder for chaining,
	 * and build may be called more than once.
	 */
	public static class Builder {
		private String option1 = null;
		private String option2 = null;
		private String option3 = null;
		private String option4 = null;
		private String option5 = null;
		private String option6 = null;
		private String option7 = null;
		private String option8 = null;
		private String option9 = null;
		private String option14 = null;
		private String option15 = null;
		private String option16 = null;
		private String option17 = null;
		private String option18 = null;
		private String option19 = null;
		private String option20 = null;

		/**
		 * Passing null clears the slot so toParams omits it; a second call replaces the earlier
		 * value.
		 */
		public Builder setOption3(String option3) {
			this.option3 = option3;
			return this;
		}

		public Builder setOption4(String option4) {
			this.option4 = option4;
			return this;
		}

		public Builder setOption5(String option5) {
			this.option5 = option5;
			return this;
		}

		public Builder setOption6(String option6) {
			this.option6 = option6;
			return this;
		}

		public Builder setOption7(String option7) {
			this.option7 = option7;
			return this;
		}

		public Builder setOption8(String option8) {
			this.option8 = option8;
			return this;
		}

		public Builder setOption9(String option9) {
			this.option9 = option9;
			return this;
		}

		/**
		 * Each call makes a new instance from the current values, so one builder can produce
		 * several VrOptions.
		 */
		public VrOptions build() {
			return new VrOptions(this);
		}

		/**
		 * Same rule as the other setters: the last value wins and null clears the slot.
		 */
		public VrOptions.Builder setOption1(String option1) {
			this.option1 = option1;
			return this;
		}

		public VrOptions.Builder setOption14(String option14) {
			this.option14 = option14;
			return this;
		}

		public VrOptions.Builder setOption15(String option15) {
			this.option15 = option15;
			return this;
		}

		public VrOptions.Builder setOption16(String option16) {
			this.option16 = option16;
			return this;
		}

		public VrOptions.Builder setOption17(String option17) {
			this.option17 = option17;
			return this;
		}

		public VrOptions.Builder setOption18(String option18) {
			this.option18 = option18;
			return this;
		}

		public VrOptions.Builder setOption19(String option19) {
			this.option19 = option19;
			return this;
		}

		public VrOptions.Builder setOption2(String option2) {
			this.option2 = option2;
			return this;
		}

		/**
		 * Highest slot; in toParams it becomes the last param, vr_opt20.
		 */
		public VrOptions.Builder setOption20(String option20) {
			this.option20 = option20;
			return this;
		}

	}
	


}
