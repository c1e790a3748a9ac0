package com.android.vending.billing;

import java.util.Collections;

/**
 * Test code's hand on the billing stand-in: makes SKUs owned (paid), and the store unpaid again.
 */
public final class PaidStore
{
	public static void own(String... skus)
	{
		Collections.addAll(BillingService.OWNED, skus);
	}

	public static void reset()
	{
		BillingService.OWNED.clear();
	}
}
