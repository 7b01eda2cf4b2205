/*
 * Tests of membership counts, buying OCR counts through the WeChat Pay flow, the daily recognition
 * allowance and the contents of recognition results, run against OcreJniLib and CloudService
 * through helpers inherited from ScreenTest. Payment runs end to end: a sheet chooses the count,
 * an order is created, WeChat's answer is fed to WXPayEntryActivity, and CloudService.payNotify
 * marks the order paid. Recognition tests draw their own page with java.awt and check the JSON
 * codes, the cells and regions found, and the Office files returned as Base64 zip data.
 */
package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welravex.cloud.CloudService;
import com.welravex.docscanner.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class MemberJobsTest extends ScreenTest {

    @Test
    public void memberPageShowsCountsLeft() {
        // 500 counts with 120 used leaves the 380 the page shows.
        OcreJniLib.savemember(500, 120);
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class).setup().get();
        assertEquals("OCR可用：380次", text(member, R.id.tv_ocrleftcount));
    }

    @Test
    public void boughtCountsStayUnpaidUntilPaidThenRaiseCounts() throws Exception {
        // A newly registered account is logged in before buying.
        OcreJniLib.savelogindata(registerAccount("13800000010", "abc12345"));
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class).setup().get();
        click(member, R.id.tv_openocrcount);
        waitFor(() -> member.getSupportFragmentManager().findFragmentByTag("ocrcount_dialog_fragment") != null);
        View sheet = ((BottomSheetDialogFragment) member.getSupportFragmentManager().findFragmentByTag("ocrcount_dialog_fragment")).getView();
        sheet.findViewById(R.id.tv_openmember).performClick();
        // Paying before choosing an amount only shows a toast asking for a count.
        assertEquals("请选择购买次数", ShadowToast.getTextOfLatestToast());
        sheet.findViewById(R.id.tv_pay_500).performClick();
        // The 500-count option costs 20.00 yuan; the order below carries total_fee "2000", the
        // same sum in fen.
        assertEquals("￥ 20.00", ((TextView) sheet.findViewById(R.id.tv_money)).getText().toString());
        sheet.findViewById(R.id.tv_openmember).performClick();
        waitFor(() -> member.getSupportFragmentManager().findFragmentByTag("ocrcount_dialog_fragment") == null);
        // the order's fields make a valid WeChat Pay request, sent to a WeChat that is not there
        waitFor(() -> !ShadowLog.getLogsForTag("WxPay").isEmpty());
        // The first WxPay log line reports that the built request passed its argument check.
        assertEquals("CheckArgs=true", ShadowLog.getLogsForTag("WxPay").get(0).msg);
        JSONObject order = new JSONObject(OcreJniLib.queryorder(app));
        assertEquals("2000", order.getString("total_fee"));

        // WeChat is absent, so the user never pays; WeChat Pay answers that the user cancelled
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled payment leaves the order unpaid, and the app shows 未支付.
        wechatAnswers(cancelled, WXPayEntryActivity.class);
        waitFor(() -> "未支付".equals(dialogMessage()));

        // Once the order is marked paid by its out_trade_no, a plain success answer makes the app
        // report 支付成功 and raise the counts to 500.
        assertTrue(CloudService.payNotify(app.getFilesDir(), order.getString("out_trade_no")));
        wechatAnswers(new PayResp(), WXPayEntryActivity.class);
        waitFor(() -> "支付成功".equals(dialogMessage()));
        assertEquals("OCR可用：500次", text(member, R.id.tv_ocrleftcount));
        // querymember fills the array passed in; index 0 holds the bought count.
        int[] counts = new int[2];
        OcreJniLib.querymember(counts);
        assertEquals(500, counts[0]);
    }

    @Test
    public void recognitionPastTheDailyAllowanceNeedsBoughtCounts() throws Exception {
        String image = page(false);
        // Five table detections succeed, and the sixth returns the exceed code.
        for (int i = 0; i < 5; i++) {
            assertEquals("ok_reqocrtb", new JSONObject(OcreJniLib.detecttable(app, image)).getString("code"));
        }
        assertEquals("err_reqocrtb_exceedmax", new JSONObject(OcreJniLib.detecttable(app, image)).getString("code"));
        OcreJniLib.savelogindata(registerAccount("13800000011", "abc12345"));
        // The allowance spent on table detection also blocks layout detection, even after logging
        // in to a new account.
        assertEquals("err_reqlayout_exceedmax", new JSONObject(OcreJniLib.detectlayout(app, image)).getString("code"));
        // Buying 100 counts and confirming the order lets layout detection succeed again.
        OcreJniLib.requestpay(app, "扫描星会员-OCR 100次", 0, 100);
        CloudService.payNotify(app.getFilesDir(), new JSONObject(OcreJniLib.queryorder(app)).getString("out_trade_no"));
        assertEquals("ok_reqlayout", new JSONObject(OcreJniLib.detectlayout(app, image)).getString("code"));
        assertEquals(1, new JSONObject(OcreJniLib.queryorder(app)).getInt("ocrcount"));
    }

    @Test
    public void recognitionFindsTableCellsAndDocumentRegions() throws Exception {
        // The table result nests TableDetections twice: once for the page's layout, and again
        // inside it for the table cells.
        JSONObject table = new JSONObject(OcreJniLib.detecttable(app, page(true)));
        JSONObject layout = table.getJSONArray("TableDetections").getJSONObject(0);
        org.json.JSONArray cells = layout.getJSONArray("TableDetections").getJSONObject(0).getJSONArray("Cells");
        // Five cells: the header spanning both columns, with ColBr 2, plus the 2 x 2 cells below
        // it. The header becomes the merged range A1:B1 in the sheet.
        assertEquals(5, cells.length());
        assertEquals(2, cells.getJSONObject(0).getInt("ColBr"));
        assertTrue(unzip(table.getString("Data"), "xl/worksheets/sheet1.xml").contains("<mergeCell ref=\"A1:B1\"/>"));

        JSONObject doc = new JSONObject(OcreJniLib.detectlayout(app, page(false)));
        // Each Layout entry is Base64 of a JSON object listing text blocks and table blocks. Here
        // there are two paragraphs and one table.
        JSONObject regions = new JSONObject(new String(android.util.Base64.decode(doc.getJSONArray("Layout").getString(0), 0)));
        assertEquals(2, regions.getJSONArray("txtblocks").length());
        assertEquals(1, regions.getJSONArray("tbblocks").length());
        // The first paragraph's baseline is drawn at y 112 in a 16 px font, so its top is expected
        // within 2 px of 100.
        assertEquals(100.0, regions.getJSONArray("txtblocks").getJSONObject(0).getJSONObject("layout_location").getInt("top"), 2);
        // Data is a Base64 zip; for document layout it holds a Word document containing the table.
        assertTrue(unzip(doc.getString("Data"), "word/document.xml").contains("<w:tbl>"));
    }

    /** A page with a table of a header over 2 x 2 cells; with two text paragraphs above it unless tableOnly. */
    private String page(boolean tableOnly) throws Exception {
        BufferedImage image = new BufferedImage(600, 1000, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 1000);
        g.setColor(Color.BLACK);
        if (!tableOnly) {
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
            g.drawString("The first paragraph, on two lines", 50, 112);
            g.drawString("with its second line.", 50, 132);
            g.drawString("A second paragraph.", 50, 312);
        }
        // Four row lines across x 50 to 550 make three rows; the side lines close the table.
        for (int y : new int[]{500, 560, 620, 680}) g.drawLine(50, y, 550, y);
        g.drawLine(50, 500, 50, 680);
        g.drawLine(550, 500, 550, 680);
        // The middle column line starts at y 560, leaving the top row as one header cell.
        g.drawLine(300, 560, 300, 680);
        // Named after the flag, so the two page variants do not overwrite each other.
        File file = new File(app.getFilesDir(), tableOnly + ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /**
     * Decodes the Base64 with default flags, then reads entries until the named one is found. It
     * returns "" when the entry is absent, so a contains check fails instead of throwing.
     */
    private static String unzip(String data, String part) throws Exception {
        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(android.util.Base64.decode(data, 0)));
        for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (entry.getName().equals(part)) {
                return new String(com.google.common.io.ByteStreams.toByteArray(zip), "UTF-8");
            }
        }
        return "";
    }

    /**
     * Returns null when no dialog exists or it is hidden, so waitFor keeps polling until the
     * expected message shows.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
