package com.briberia.monako.data.bean.alarm;

import java.io.Serializable;

/**
 * One sub-alarm of a virtual alarm: its unresolved URI and how much of its status it gives.
 */
public class SubAlarmBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;
	private Contribution contribution;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public Contribution getContribution() {
		return contribution;
	}

	public void setContribution(Contribution contribution) {
		this.contribution = contribution;
	}

	/**
	 * The status a sub-alarm contributes, as the virtual alarm's contribution value.
	 */
	public static class Contribution implements Serializable {

		private static final long serialVersionUID = 1L;

		private int contributionValue;

		public static Contribution get(Integer value) {
			Contribution contribution = new Contribution();
			contribution.setContributionValue(value.intValue());
			return contribution;
		}

		public int getContributionValue() {
			return contributionValue;
		}

		public void setContributionValue(int contributionValue) {
			this.contributionValue = contributionValue;
		}
	}
}
