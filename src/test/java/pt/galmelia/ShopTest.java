/*
 * Robolectric tests of the shop flow. ActivityShop loads items from the test server into a
 * RecyclerView, counts units per row, shows item info in a dialog and starts checkout.
 * ActivityShopCheckout turns the chosen items and their per-unit messages into order text, posts
 * it and returns home with the amount. ActivityPayByCredit shows the payment page in a WebView and
 * finishes only after the page alerts a completed transaction. Because loads and posts finish in
 * the background, the tests poll with waitUntil, and they read posted orders from the server's
 * orders list.
 */
package pt.galmelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.messages.list.PayChromeClient;
import app.messages.list.RequestHandler;
import app.messages.list.SavedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.galmelia.tools.ActivityFullscreenPhoto;
import pt.galmelia.tools.ActivityPayByCredit;
import pt.galmelia.tools.ActivityRegister;
import pt.galmelia.tools.ActivityShop;
import pt.galmelia.tools.ActivityShopCheckout;

public class ShopTest extends AppTest {

    /**
     * The row must already be laid out, because findViewHolderForAdapterPosition returns null for
     * an unbound position and this line would then throw.
     */
    private static void click(RecyclerView list, int position, int id) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    private static String shown(RecyclerView list, int position, int id) {
        return text(list.findViewHolderForAdapterPosition(position).itemView.findViewById(id));
    }

    /**
     * Only the mug, with 2 units, and the card, with 1 unit, are enabled. Checkout should
     * therefore build 2 rows and 2 + 1 = 3 message fields, while the Rose entry with 0 units is
     * left out.
     */
    private Intent checkout() {
        ArrayList<SavedItem> chosen = new ArrayList<>(Arrays.asList(new SavedItem("Heart mug", "17.0", "2", true),
                new SavedItem("Rose", "0.0", "0", false), new SavedItem("Heart card", "2.5", "1", true)));
        return new Intent(context, ActivityShopCheckout.class).putExtra("arr", chosen).putExtra("price", 1950f);
    }

    @Test public void shopCountsItemsAndOpensCheckout() throws Exception {
        logIn(account("Ana", "ana@example.com", "911111111"));
        ActivityShop shop = Robolectric.buildActivity(ActivityShop.class).setup().get();
        RecyclerView list = shop.findViewById(R.id.listView);
        // Both the rows and the first item's image arrive in the background, so the test waits for
        // both before reading the list.
        waitUntil(() -> list.getChildCount() == 3 && shop.items.get(0).image != null);
        assertEquals(View.GONE, shop.progressBar.getVisibility());
        assertEquals("Heart mug", shown(list, 0, R.id.name));
        assertEquals("8.5€/uni.", shown(list, 0, R.id.priceuni));

        shop.buyButton.performClick();
        // With every counter at zero, the buy button starts nothing.
        assertNull("nothing chosen yet", shadowOf(shop).getNextStartedActivity());
        click(list, 0, R.id.add);
        click(list, 0, R.id.add);
        click(list, 2, R.id.add);
        // Rose is already at 0, so remove leaves it there; the total is 2 × 8.5 + 1 × 2.5 = 19.5€.
        click(list, 1, R.id.remove);
        waitUntil(() -> "2".equals(shown(list, 0, R.id.counter)));
        assertEquals("17.0€", shown(list, 0, R.id.price));
        assertEquals("0", shown(list, 1, R.id.counter));
        assertEquals("19.5€", text(shop.findViewById(R.id.totalprice)));
        // A remove followed by an add leaves the card at 1, which the chosen list checks below.
        click(list, 2, R.id.remove);
        click(list, 2, R.id.add);

        click(list, 0, R.id.info);
        assertEquals("A white mug with a red heart", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.img).performClick();
        // The fullscreen screen receives the very bitmap object held by the item, through a static
        // field.
        assertSame(shop.items.get(0).image, ActivityFullscreenPhoto.photo);
        clickInDialog(R.id.ok);

        shop.buyButton.performClick();
        Intent intent = shadowOf(shop).getNextStartedActivity();
        assertEquals(ActivityShopCheckout.class.getName(), intent.getComponent().getClassName());
        // The price extra is passed through unchanged as 1950f.
        assertEquals(1950f, intent.getFloatExtra("price", 0), 0);
        ArrayList<SavedItem> chosen = (ArrayList<SavedItem>) intent.getSerializableExtra("arr");
        assertEquals("Heart card", chosen.get(2).id);
        assertEquals("1", chosen.get(2).value);
        assertTrue(chosen.get(2).enabled);
    }

    /**
     * Re-fetches the server's items, changes the first price to "850.5" and hands the JSON
     * straight to the load task's onPostExecute. This checks that the adapter is notified and that
     * the string is parsed to the exact float.
     */
    @Test public void loadedItemsReachTheListAtTheirExactPrice() throws Exception {
        ActivityShop shop = Robolectric.buildActivity(ActivityShop.class).setup().get();
        RecyclerView list = shop.findViewById(R.id.listView);
        waitUntil(() -> list.getChildCount() == 3);
        boolean[] told = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                told[0] = true;
            }
        });
        JSONObject reply = new JSONObject(new RequestHandler().sendPostRequest(server.url() + "v1/getitems.php", new HashMap<>()));
        reply.getJSONArray("result").getJSONObject(0).put("price", "850.5");
        shop.loadTask.onPostExecute(reply.toString());
        assertTrue("the list is told of the items", told[0]);
        // The new batch of three is appended after the first load, so its first item sits at
        // size() - 3.
        assertEquals(850.5f, shop.items.get(shop.items.size() - 3).price, 0);
    }

    @Test public void shopAsksALoggedOutUserToCreateAProfile() {
        ActivityShop shop = Robolectric.buildActivity(ActivityShop.class).setup().get();
        assertEquals(shop.getString(R.string.createprofiletext), dialogText());
        // On this dialog the cancel button, not ok, leads to ActivityRegister.
        clickInDialog(R.id.cancel);
        assertEquals(ActivityRegister.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void checkoutSendsTheOrderWithEachMessage() throws Exception {
        logIn(account("Ana", "ana@example.com", "911111111"));
        ActivityShopCheckout checkout = Robolectric.buildActivity(ActivityShopCheckout.class, checkout()).setup().get();
        // Opening checkout shows the editdata dialog first; after ok, the form holds the account's
        // name and Portugal as the country.
        assertEquals(checkout.getString(R.string.editdata), dialogText());
        clickInDialog(R.id.ok);
        assertEquals("Ana", text(checkout.nameInput));
        assertEquals("Portugal", checkout.countrySpinner.getSelectedItem());
        assertEquals("19.5€", text(checkout.priceView));
        assertEquals("rows of the chosen items", 2, checkout.itemTable.getChildCount());
        ArrayList<EditText> messages = new ArrayList<>();
        for (int n = 0; n < checkout.itemPanel.getChildCount(); n++) {
            if (checkout.itemPanel.getChildAt(n) instanceof EditText) messages.add((EditText) checkout.itemPanel.getChildAt(n));
        }
        assertEquals("one per unit of an editable item", 3, messages.size());
        messages.get(0).setText("Mum");
        messages.get(1).setText("Dad");
        messages.get(2).setText("Love");
        checkout.nifInput.setText("123456789");

        checkout.saveButton.performClick();
        waitUntil(() -> !server.orders.isEmpty());
        // Each item becomes its count, "X", its name and one " (message)" per unit, then a space
        // and a newline; two mug units with Mum and Dad give "2X Heart mug (Mum) (Dad) \n".
        assertEquals("2X Heart mug (Mum) (Dad) \n1X Heart card (Love) \n", server.orders.get(0).get("pedido"));
        assertEquals("19.5", server.orders.get(0).get("valor"));
        assertEquals("Ana Silva", server.orders.get(0).get("nome2"));
        waitUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        Intent home = shadowOf(checkout).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The amount goes back to home as ammount2, which HomeTest shows opens the payment page.
        assertEquals("19.5", home.getStringExtra("ammount2"));
    }

    @Test public void checkoutRefusedShowsAToast() throws Exception {
        // No logIn here, so saving shows the cannotcheckout toast, sends no order and starts
        // nothing.
        ActivityShopCheckout checkout = Robolectric.buildActivity(ActivityShopCheckout.class, checkout()).setup().get();
        checkout.saveButton.performClick();
        waitUntil(() -> checkout.getString(R.string.cannotcheckout).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.orders.isEmpty());
        assertNull(shadowOf(checkout).getNextStartedActivity());
    }

    @Test public void payPageClosesOnlyAfterACompletedTransaction() throws Exception {
        Intent intent = new Intent(context, ActivityPayByCredit.class).putExtra("ammount", "19.5");
        ActivityPayByCredit pay = Robolectric.buildActivity(ActivityPayByCredit.class, intent).setup().get();
        String url = shadowOf(pay.webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(pay.webView).getWebViewClient();
        // The test calls the client's callbacks directly. onPageStarted shows the loading dialog
        // and onPageFinished hides it.
        client.onPageStarted(pay.webView, url, null);
        assertTrue(pay.loadingDialog.isShowing());
        client.onPageFinished(pay.webView, url);
        assertFalse(pay.loadingDialog.isShowing());

        // The loaded URL is posted with RequestHandler to check that the amount from the ammount
        // extra reaches the page.
        String page = new RequestHandler().sendPostRequest(url, new HashMap<>());
        assertTrue(page.contains("19.5"));
        assertFalse("the billing stand-in never pays", page.contains("Transaction completed"));
        assertFalse(pay.isFinishing());

        // The client handles mailto links itself by returning true and starting a message/rfc822
        // intent, with each <br> in the body turned into a newline.
        assertTrue(client.shouldOverrideUrlLoading(pay.webView, "mailto:orders@example.com?subject=Order&body=a<br>b"));
        Intent mail = shadowOf(pay).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("a\nb", mail.getStringExtra(Intent.EXTRA_TEXT));

        PayChromeClient chrome = (PayChromeClient) shadowOf(pay.webView).getWebChromeClient();
        boolean[] answered = {false};
        // For any other alert, onJsAlert returns false so the WebView shows it normally. For
        // "Transaction completed" it confirms the JsResult so the script continues, then shows the
        // paymentsuccess dialog, whose ok finishes the activity.
        assertFalse("other alerts show as usual", chrome.onJsAlert(pay.webView, url, "Card declined", new JsResult(r -> { })));
        assertTrue(chrome.onJsAlert(pay.webView, url, "Transaction completed", new JsResult(r -> answered[0] = true)));
        assertTrue("the page's script goes on", answered[0]);
        assertEquals(pay.getString(R.string.paymentsuccess), dialogText());
        clickInDialog(R.id.ok);
        assertTrue(pay.isFinishing());
    }

    @Test public void aPageLoadedAfterALinkKeepsTheLoadingDialogOpen() {
        ActivityPayByCredit pay = Robolectric.buildActivity(ActivityPayByCredit.class).setup().get();
        WebViewClient client = shadowOf(pay.webView).getWebViewClient();
        String next = server.url() + "paypal.php?e=1";
        client.onPageStarted(pay.webView, next, null);
        // Following a link after a page start sets paymentDone. The next onPageFinished only
        // clears that flag and keeps the loading dialog open, and a second onPageFinished is
        // needed to close it.
        assertTrue(client.shouldOverrideUrlLoading(pay.webView, next));
        assertTrue(pay.paymentDone);
        client.onPageFinished(pay.webView, next);
        assertTrue(pay.loadingDialog.isShowing());
        assertFalse(pay.paymentDone);
        client.onPageFinished(pay.webView, next);
        assertFalse(pay.loadingDialog.isShowing());
    }
}
