/*
 * Submits an order in the background through OrderManager and returns the created order's id
 * string to onSuccess. The cancelable flag is passed on to DialogApiAsyncTask.
 */
package pe.alvavex.ommm.api;

import android.content.Context;

import com.google.inject.Inject;

import pe.alvavex.api.DialogApiAsyncTask;
import pe.alvavex.entity.Order;

public class SubmitOrderTask extends DialogApiAsyncTask<String> {
	
	@Inject
	private OrderManager orderManager;

	private Order order;

	public SubmitOrderTask(Context ctx, Order order, boolean cancelable) {
		super(ctx, cancelable);
		this.order = order;
	}

	@Override
	public String call() throws Exception {
		return orderManager.submitNewOrder(order);
	}
	
	@Override
	protected void onSuccess(String createdOrderId) throws Exception {
	}

	public void dismiss() {
	}
	
}
