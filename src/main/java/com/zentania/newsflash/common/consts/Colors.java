package com.zentania.newsflash.common.consts;

/**
 * A fixed palette of opaque colours. getColor always gives the same colour for the same key.
 */
public enum Colors {
	INSTANCE;

	private static final int[] colors = {
			0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5,
			0xFF039BE5, 0xFF00ACC1, 0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFC0CA33,
			0xFFFDD835, 0xFFFFB300, 0xFFFB8C00, 0xFFF4511E, 0xFF6D4C41, 0xFF546E7A
	};

	/**
	 * A null key gives the first colour.
	 */
	public int getColor(String key) {
		// The mask clears the sign bit, so negative hash codes still index 0 to 17. For example,
		// hash -1 gives 2147483647 % 18 = 1.
		return key == null ? colors[0] : colors[(key.hashCode() & 0x7fffffff) % colors.length];
	}
}
