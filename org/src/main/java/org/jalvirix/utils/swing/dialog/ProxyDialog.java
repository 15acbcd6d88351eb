/*
 * Builds a Swing panel that shows a message above a two-column grid of host, port, user and
 * password fields, filled from a given proxy, and turns the edited fields back into an HTTPProxy.
 * The proxy type is fixed when the panel is built and cannot be changed by the user.
 * Dialog.showProxyDialog puts the panel in an OK/Cancel option pane and calls getProxy only after
 * OK, so getProxy reads whatever the user left in the fields.
 */
package org.jalvirix.utils.swing.dialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Host, port, user and password of a proxy, shown by Dialog.showProxyDialog. The fields start
 * with the given proxy; an empty host means a direct connection.
 */
public class ProxyDialog extends JPanel {

    private final HTTPProxy.TYPE type;
    private final JTextField     host     = new JTextField(20);
    private final JTextField     port     = new JTextField(5);
    private final JTextField     user     = new JTextField(20);
    private final JPasswordField password = new JPasswordField(20);
    private String               title;

    public ProxyDialog(HTTPProxy proxy, String message) {
        super(new BorderLayout(5, 5));
        // A null proxy or any type other than SOCKS gives HTTP.
        type = proxy != null && proxy.getType() == HTTPProxy.TYPE.SOCKS ? HTTPProxy.TYPE.SOCKS : HTTPProxy.TYPE.HTTP;
        // A proxy whose host is null is treated like no proxy at all: the fields stay empty except
        // for the default port.
        if (proxy != null && proxy.getHost() != null) {
            host.setText(proxy.getHost());
            port.setText(String.valueOf(proxy.getPort()));
            user.setText(proxy.getUser());
            password.setText(proxy.getPass());
        } else {
            port.setText("8080");
        }
        final JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        fields.add(new JLabel("Host"));
        fields.add(host);
        fields.add(new JLabel("Port"));
        fields.add(port);
        fields.add(new JLabel("User"));
        fields.add(user);
        fields.add(new JLabel("Password"));
        fields.add(password);
        add(new JLabel(message), BorderLayout.NORTH);
        add(fields, BorderLayout.CENTER);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the entered proxy; HTTPProxy.NONE when the host is empty
     */
    public HTTPProxy getProxy() {
        // Surrounding blanks are dropped, so a host made only of spaces counts as empty.
        final String h = host.getText().trim();
        if (h.length() == 0) { return HTTPProxy.NONE; }
        int p;
        try {
            // Example: "  3128 " gives 3128, while "abc" or an empty field falls back to 8080, the
            // same default the constructor shows; the number's range is not checked here.
            p = Integer.parseInt(port.getText().trim());
        } catch (NumberFormatException e) {
            p = 8080;
        }
        final String u = user.getText().trim();
        final String pass = new String(password.getPassword());
        // With a blank user, both the user and the password become null, so a password typed
        // without a user is dropped; the password itself is not trimmed.
        return new HTTPProxy(type, h, p, u.length() == 0 ? null : u, u.length() == 0 ? null : pass);
    }
}
