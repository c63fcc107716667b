package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentDataTest {

	@Test
	public void writesPersistOnlyAfterCommit() {
		PersistentData data = new PersistentData("prf1", RuntimeEnvironment.getApplication());
		data.put("a", "x").put("n", 3);
		// put only stages values: a fresh instance with the same name sees nothing before commit.
		assertFalse(new PersistentData("prf1", RuntimeEnvironment.getApplication()).contains("a"));

		assertTrue(data.commit());
		PersistentData again = new PersistentData("prf1", RuntimeEnvironment.getApplication());
		assertEquals("x", again.getString("a", null));
		assertEquals(3, again.getInt("n", 0));

		again.clear().apply();
		// It was cleared through another instance yet is empty here, so instances with the same
		// name share one store.
		assertTrue(data.getAll().isEmpty());
	}
}
