package com.briberia.monako.data.bean;

/**
 * Path forms of the store.
 */
public final class BeanHelper {

	private BeanHelper() {
	}

	/**
	 * Brings a path to the store's form: one leading <code>/</code>, no trailing one, no empty
	 * element. <code>"db//gsm/"</code> gives <code>"/db/gsm"</code>, null or blank gives
	 * <code>"/"</code>. Converting twice changes nothing more.
	 */
	public static String convertPath(String path) {
		StringBuilder result = new StringBuilder();
		if (path != null) {
			for (String element : path.split("/")) {
				if (element.trim().length() > 0) {
					result.append('/').append(element);
				}
			}
		}
		return result.length() == 0 ? "/" : result.toString();
	}
}
