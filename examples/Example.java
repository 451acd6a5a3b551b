import com.calmeto.AT3Service;
import com.calmeto.MerchantBalances;
import com.calmeto.SubMctRegResult;

/**
 * With the gateway stand-in running: registers a sub-merchant, queries its balances and prints a
 * payment form.
 */
public class Example {

	public static void main(String[] args) {
		String loginName = "shop" + System.currentTimeMillis();
		SubMctRegResult rs = AT3Service.register(loginName, "secret", "Zhang San", "Shop",
				"shop@example.com", "010-12345678", "13800000000");
		System.out.println("sub-merchant ID: " + rs.getR2_MctID());
		MerchantBalances mb = AT3Service.queryBalancesByLoginName(loginName);
		System.out.println("balance: " + mb.getBalances() + ", frozen: " + mb.getFreezeBalances());
		System.out.println(AT3Service.getRequestForm("order-1", "10.00", "CNY",
				"http://127.0.0.1/shop/callback", "product-1", "", "", "", "1", "1"));
	}
}
