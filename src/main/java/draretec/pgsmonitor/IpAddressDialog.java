/*
 * Builds a scrollable dialog in code for entering a user name, password, connection type, TCP
 * address and port, and a URI. A caller fills the fields and attaches the confirm button's click
 * listener with setValues, then reads the edited values back through the getters. Connection type
 * uses the same encoding in both directions: 0 for TCP, 1 for URI.
 */
package draretec.pgsmonitor;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public final class IpAddressDialog extends Dialog {
    /**
     * The fields are created in the constructor and kept here so setValues and the getters can
     * reach them later.
     */
    private EditText userField = null;
    private EditText passwordField = null;
    private RadioButton tcpRadio = null;
    private RadioButton uriRadio = null;
    private EditText tcpAddressField = null;
    private EditText tcpPortField = null;
    private EditText uriField = null;
    private Button confirmButton;

    public IpAddressDialog(Context context) {
        super(context);

        setTitle("IPアドレス登録");
        ScrollView scroll = new ScrollView(context);

        final LinearLayout layoutBase = new LinearLayout(context);
        layoutBase.setOrientation(LinearLayout.VERTICAL);

        TableLayout tablelayout1 = new TableLayout(context);
        // Column 1 holds the input fields; making it stretchable lets them fill the width the
        // labels leave.
        tablelayout1.setColumnStretchable(1, true);
        layoutBase.addView(tablelayout1);

        TableRow tableRow1 = new TableRow(context);
        TextView label1 = new TextView(context);
        label1.setText("ユーザ名：");
        tableRow1.addView(label1);
        userField = new EditText(context);
        tableRow1.addView(userField);
        tablelayout1.addView(tableRow1);

        TableRow tableRow2 = new TableRow(context);
        TextView label2 = new TextView(context);
        label2.setText("パスワード：");
        tableRow2.addView(label2);
        passwordField = new EditText(context);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tableRow2.addView(passwordField);
        tablelayout1.addView(tableRow2);

        // The label is added inside the radio group so it shares the horizontal row with both
        // buttons; the group keeps at most one of the two buttons checked.
        RadioGroup rg = new RadioGroup(context);
        rg.setOrientation(RadioGroup.HORIZONTAL);
        TextView label3 = new TextView(context);
        label3.setText("接続方式：");
        rg.addView(label3);
        tcpRadio = new RadioButton(context);
        tcpRadio.setText("TCP接続");
        rg.addView(tcpRadio);
        uriRadio = new RadioButton(context);
        uriRadio.setText("URI接続");
        rg.addView(uriRadio);
        layoutBase.addView(rg);

        TableLayout tablelayout2 = new TableLayout(context);
        tablelayout2.setColumnStretchable(1, true);
        layoutBase.addView(tablelayout2);

        TableRow tableRow3 = new TableRow(context);
        TextView label4 = new TextView(context);
        label4.setText("TCP　IPアドレス：");
        tableRow3.addView(label4);
        tcpAddressField = new EditText(context);
        tableRow3.addView(tcpAddressField);
        tablelayout2.addView(tableRow3);

        TableRow tableRow4 = new TableRow(context);
        TextView label5 = new TextView(context);
        label5.setText("TCP　ポート：");
        tableRow4.addView(label5);
        tcpPortField = new EditText(context);
        tableRow4.addView(tcpPortField);
        tablelayout2.addView(tableRow4);

        LinearLayout layoutn = new LinearLayout(context);
        TextView label6 = new TextView(context);
        label6.setText("URI：");
        layoutn.addView(label6);
        uriField = new EditText(context);
        uriField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // MATCH_PARENT width with zero weight makes the URI field take the row width left after
        // its label.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        uriField.setLayoutParams(params);
        layoutn.addView(uriField);
        layoutBase.addView(layoutn);

        confirmButton = new Button(context);
        confirmButton.setText("登録");
        // A fixed id lets a click listener tell through View.getId that the click came from this
        // button.
        confirmButton.setId(R.integer.IPSET_DLG);

        //設定ダイアログのレイアウトにViewを追加する
        layoutBase.addView(confirmButton);
        scroll.addView(layoutBase);
        // Wrapping everything in a ScrollView keeps the confirm button reachable when the dialog
        // is taller than the screen.
        this.setContentView(scroll);
    }

    /**
     * Fills every field and attaches l as the confirm button's listener, replacing any earlier
     * one. connectType 0 checks TCP, 1 checks URI, and any other value leaves both unchecked; the
     * port is shown as decimal text, so 8080 becomes "8080".
     */
    public void setValues(View.OnClickListener l, String user, String password, int connectType, String tcpAddress, int tcpPort, String uri) {
        userField.setText(user);
        passwordField.setText(password);
        tcpAddressField.setText(tcpAddress);
        tcpRadio.setChecked(connectType == 0);
        uriRadio.setChecked(connectType == 1);
        tcpPortField.setText(String.valueOf(tcpPort));
        uriField.setText(uri);
        confirmButton.setOnClickListener(l);
    }

    public String getUserName() {
        return userField.getText().toString();
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    /**
     * Returns 1 only when the URI button is checked; with both unchecked the result is 0, the TCP
     * code.
     */
    public int getConnectionType() {
        return (uriRadio.isChecked() ? 1 : 0);
    }

    public String getTcpAddress() {
        return tcpAddressField.getText().toString();
    }

    /**
     * Parses the port text as a decimal int: "8080" gives 8080, while empty, non-numeric or
     * out-of-range text such as "" or "80a" throws NumberFormatException.
     */
    public int getTcpPort() {
        return Integer.parseInt(tcpPortField.getText().toString());
    }

    public String getUri() {
        return uriField.getText().toString();
    }
}
