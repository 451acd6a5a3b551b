/*
 * Holds the account balance and frozen balance from a balance query as the raw strings read from
 * the reply, with no parsing or validation; both start null until set.
 */
package com.calmeto;

/*************************************************************
 * 商户账户余额描述类
 *@funcion 描述商户两种余额
 * 账户余额，冻结余额
 ************************************************************/
public class MerchantBalances {
	/*账户余额*/
	private String balances;
	/*冻结余额*/
	private String freezeBalances;
	
	public String getBalances() {
		return balances;
	}
	public void setBalances(String balances) {
		this.balances = balances;
	}
	public String getFreezeBalances() {
		return freezeBalances;
	}
	public void setFreezeBalances(String freezeBalances) {
		this.freezeBalances = freezeBalances;
	}
}
