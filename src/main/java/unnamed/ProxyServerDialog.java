/*
 * Modal dialog that creates or edits one proxy entry. A constructor, given a Dialog or a Frame
 * owner, stores the entry to edit (null for a new one) and the list of existing entries, builds
 * the form, copies the entry into it and then passes the dialog to IndexFormatter.install. OK
 * validates the form and, when it passes, puts a freshly built ProxyOptions in proxy, sets saved
 * and disposes; Cancel or closing the window only disposes. Callers read saved and proxy after the
 * dialog closes. Combo index i maps to proxy type i + 1.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import resources.bundle.StringUtil;

public final class ProxyServerDialog extends JDialog
{
  /**
   * Holds the entry passed in for editing, then the newly built entry after a successful OK; the
   * passed-in object is never changed.
   */
  ProxyOptions proxy = null;
  /**
   * Combo background captured before any error highlight, so OK can restore it.
   */
  Color defaultBackground = null;

  /**
   * Set true only by an OK press that passes validation.
   */
  boolean saved = false;
  /**
   * Existing ProxyOptions entries, read only to reject a duplicate name.
   */
  List proxies = null;
  private JButton cancelButton;
  private JButton okButton;
  JComboBox typeCombo;
  private JLabel domainLabel;
  private JLabel hostLabel;
  private JLabel nameLabel;
  private JLabel passwordLabel;
  private JLabel portLabel;
  private JLabel typeLabel;
  private JLabel userLabel;
  private JPanel buttonPanel;
  private JPanel formPanel;
  JPasswordField passwordField;
  JTextField domainField;
  JTextField hostField;
  JTextField nameField;
  JTextField portField;
  JTextField userField;

  /**
   * buildLayout must run before populateFields, which reads the combo and text fields it creates.
   */
  public ProxyServerDialog(Dialog parent, boolean modal, List list, ProxyOptions proxy)
  {
    super(parent, StringUtil.tran("Add Proxy Server"), true);
    this.proxy = proxy;
    this.proxies = list;

    buildLayout();

    populateFields();
    
    IndexFormatter.install(this);
  }

  /**
   * Same steps as the Dialog-owner constructor, for a Frame owner.
   */
  public ProxyServerDialog(Frame parent, boolean modal, List list, ProxyOptions proxy)
  {
    super(parent, StringUtil.tran("Add Proxy Server"), true);
    this.proxy = proxy;
    this.proxies = list;

    buildLayout();

    populateFields();
    
    IndexFormatter.install(this);
  }
  
  /**
   * Copies an existing entry into the form; with a null entry the form stays blank and no mouse
   * listeners are attached.
   */
  private void populateFields() 
  {
    this.defaultBackground = this.typeCombo.getBackground();

    if (this.proxy != null) {
      // Type 1 has no combo entry of its own, since index 0 is the blank placeholder, so such an
      // entry is not loaded and the dialog is disposed with an empty form.
      if (this.proxy.getType() == 1) {
        dispose();
        return;
      }

      // Example: type 4 selects index 3, "SOCK 5".
      this.typeCombo.setSelectedIndex(this.proxy.getType() - 1);
      this.nameField.setText(this.proxy.getName());
      this.hostField.setText(this.proxy.getHost());
      this.portField.setText(String.valueOf(this.proxy.getPort()));
      if (this.proxy.getUser() != null) {
        this.userField.setText(this.proxy.getUser());
      }
      if (this.proxy.getPassword() != null) {
        this.passwordField.setText(this.proxy.getPassword());
      }
      if (this.proxy.getDomain() != null) {
        this.domainField.setText(this.proxy.getDomain());
      }

      // Attached only when editing an existing entry, and not to the domain field.
      this.nameField.addMouseListener(new TextFieldMouseListener(this.nameField));
      this.hostField.addMouseListener(new TextFieldMouseListener(this.hostField));
      this.portField.addMouseListener(new TextFieldMouseListener(this.portField));
      this.userField.addMouseListener(new TextFieldMouseListener(this.userField));
      this.passwordField.addMouseListener(new TextFieldMouseListener(this.passwordField));
    }
  }

  private void buildLayout()
  {
    this.formPanel = new JPanel();
    this.nameLabel = new JLabel();
    this.nameField = new JTextField();
    this.typeLabel = new JLabel();
    this.typeCombo = new JComboBox();
    this.hostLabel = new JLabel();
    this.hostField = new JTextField();
    this.portLabel = new JLabel();
    this.portField = new JTextField();
    this.userLabel = new JLabel();
    this.userField = new JTextField();
    this.passwordLabel = new JLabel();
    this.passwordField = new JPasswordField();
    this.domainLabel = new JLabel();
    this.domainField = new JTextField();
    this.buttonPanel = new JPanel();
    this.okButton = new JButton();
    this.cancelButton = new JButton();

    // Closing through the window frame leaves saved false, the same as Cancel.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    this.formPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    this.formPanel.setLayout(new GridBagLayout());

    // Labels and button texts come from this bundle, while the title goes through StringUtil.tran.
    ResourceBundle resources = ResourceBundle.getBundle("resources/bundle/strings");

    this.nameLabel.setText(resources.getString("Name"));
    // These constraints keep gridx and gridy RELATIVE, so the name label lands at row 0, column 0
    // and the name field follows it.
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    // The grid has four columns (label, field, label, field), and the name row gets a 13-pixel
    // bottom gap.
    gridBagConstraints1.anchor = GridBagConstraints.EAST;
    gridBagConstraints1.insets = new Insets(3, 3, 13, 3);
    this.formPanel.add(this.nameLabel, gridBagConstraints1);

    // A tiny preferred width is enough because HORIZONTAL fill stretches the field over the three
    // columns it spans; the domain field uses the same trick.
    this.nameField.setPreferredSize(new Dimension(6, 22));
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridwidth = 3;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.insets = new Insets(3, 3, 13, 3);
    this.formPanel.add(this.nameField, gridBagConstraints2);

    this.typeLabel.setText(resources.getString("Type"));
    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 0;
    gridBagConstraints3.gridy = 1;
    gridBagConstraints3.anchor = GridBagConstraints.EAST;
    gridBagConstraints3.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.typeLabel, gridBagConstraints3);

    // Index 0 is an empty placeholder that OK rejects, so a saved entry always has a type from 2
    // to 6.
    this.typeCombo.setModel(new DefaultComboBoxModel(new String[] { "", "HTTP", "SOCK 4", "SOCK 5", "FTP OPEN", "FTP SITE" }));

    this.typeCombo.setPreferredSize(new Dimension(73, 22));
    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 1;
    gridBagConstraints4.gridy = 1;
    gridBagConstraints4.gridwidth = 3;
    gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints4.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.typeCombo, gridBagConstraints4);

    this.hostLabel.setText(resources.getString("Host"));
    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.gridy = 2;
    gridBagConstraints5.anchor = GridBagConstraints.EAST;
    gridBagConstraints5.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.hostLabel, gridBagConstraints5);

    // Host and port share row 2, as user and password share row 3, each pair taking a label column
    // and a field column.
    this.hostField.setPreferredSize(new Dimension(100, 22));
    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.gridx = 1;
    gridBagConstraints6.gridy = 2;
    gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints6.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.hostField, gridBagConstraints6);

    this.portLabel.setText(resources.getString("Port"));
    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
    gridBagConstraints7.gridx = 2;
    gridBagConstraints7.gridy = 2;
    gridBagConstraints7.anchor = GridBagConstraints.EAST;
    gridBagConstraints7.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.portLabel, gridBagConstraints7);

    this.portField.setPreferredSize(new Dimension(100, 22));
    GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 3;
    gridBagConstraints8.gridy = 2;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.portField, gridBagConstraints8);

    this.userLabel.setText(resources.getString("User"));
    GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
    gridBagConstraints9.gridx = 0;
    gridBagConstraints9.gridy = 3;
    gridBagConstraints9.anchor = GridBagConstraints.EAST;
    gridBagConstraints9.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.userLabel, gridBagConstraints9);

    this.userField.setPreferredSize(new Dimension(100, 22));
    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
    gridBagConstraints10.gridx = 1;
    gridBagConstraints10.gridy = 3;
    gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints10.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.userField, gridBagConstraints10);

    this.passwordLabel.setText(resources.getString("Password"));
    GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
    gridBagConstraints11.gridx = 2;
    gridBagConstraints11.gridy = 3;
    gridBagConstraints11.anchor = GridBagConstraints.EAST;
    gridBagConstraints11.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.passwordLabel, gridBagConstraints11);

    this.passwordField.setPreferredSize(new Dimension(100, 22));
    GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
    gridBagConstraints12.gridx = 3;
    gridBagConstraints12.gridy = 3;
    gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints12.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.passwordField, gridBagConstraints12);

    this.domainLabel.setText(resources.getString("Domain"));
    GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
    gridBagConstraints13.gridx = 0;
    gridBagConstraints13.gridy = 4;
    gridBagConstraints13.anchor = GridBagConstraints.EAST;
    gridBagConstraints13.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.domainLabel, gridBagConstraints13);

    this.domainField.setPreferredSize(new Dimension(6, 22));
    GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
    gridBagConstraints14.gridx = 1;
    gridBagConstraints14.gridy = 4;
    gridBagConstraints14.gridwidth = 3;
    gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints14.insets = new Insets(3, 3, 3, 3);
    this.formPanel.add(this.domainField, gridBagConstraints14);

    // The form fills the center and the buttons sit along the south edge.
    getContentPane().add(this.formPanel, "Center");

    this.okButton.setText(resources.getString("ok"));
    this.okButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent evt) {
        ProxyServerDialog dialog = ProxyServerDialog.this;
        // The user field is never given the error colour, so its background serves as the normal
        // colour for clearing highlights left by an earlier attempt.
        Color textFieldBG = dialog.userField.getBackground();
        boolean invalid = false;
        dialog.hostField.setBackground(textFieldBG);
        dialog.nameField.setBackground(textFieldBG);
        dialog.typeCombo.setBackground(dialog.defaultBackground);

        String name = dialog.nameField.getText().trim();
        String host = dialog.hostField.getText().trim();
        int port = ParamCodec.parseInt(dialog.portField.getText(), 21);
        String user = dialog.userField.getText().trim();
        // The password is trimmed too, so leading and trailing spaces are dropped.
        String password = String.valueOf(dialog.passwordField.getPassword()).trim();
        String domain = dialog.domainField.getText().trim();

        // Checks do not stop at the first failure, so every bad field is highlighted in one pass;
        // focus ends on the last field that requests it.
        if (host.equals("")) {
          dialog.hostField.setBackground(UIConstants.ERROR_BACKGROUND);
          dialog.hostField.requestFocus();
          invalid = true;
        }

        // Fails for the blank index 0 and for no selection at all (-1).
        if (dialog.typeCombo.getSelectedIndex() <= 0) {
          dialog.typeCombo.setBackground(UIConstants.ERROR_BACKGROUND);
          invalid = true;
        }

        if (name.equals("")) {
          dialog.nameField.setBackground(UIConstants.ERROR_BACKGROUND);
          invalid = true;
        } else {
          String newName = dialog.nameField.getText().trim();

          // Runs for a new entry or a renamed one; keeping the edited entry's own name skips it.
          // The comparison is exact and case-sensitive on the trimmed name, and the first match
          // shows a warning and ends the loop.
          if ((dialog.proxy == null) || (
            (dialog.proxy != null) && 
            (!newName.equals(dialog.proxy.getName())))) {
            for (int i = 0; i < dialog.proxies.size(); i++) {
              ProxyOptions existing = (ProxyOptions)dialog.proxies.get(i);
              if (newName.equals(existing.getName())) {
                JOptionPane.showMessageDialog(dialog, StringUtil.tran("The name already exists in the proxy list"), StringUtil.tran("Error"), JOptionPane.WARNING_MESSAGE);

                dialog.nameField.setBackground(UIConstants.ERROR_BACKGROUND);
                dialog.nameField.requestFocus();

                invalid = true;
                break;
              }
            }
          }
        }
        if (!invalid) {
          // A new object replaces the reference instead of changing the passed-in one, so the
          // caller's original entry is left as it was.
          dialog.proxy = new ProxyOptions();
          dialog.proxy.setName(name);
          // Example: "HTTP" at index 1 is stored as type 2.
          dialog.proxy.setType(dialog.typeCombo.getSelectedIndex() + 1);
          dialog.proxy.setHost(host);
          dialog.proxy.setPort(port);

          // Empty optional fields are stored as null rather than as empty strings.
          if (user.equals("")) {
            dialog.proxy.setUser(null);
          } else {
            dialog.proxy.setUser(user);
          }

          if (password.equals("")) {
            dialog.proxy.setPassword(null);
          } else {
            dialog.proxy.setPassword(password);
          }

          if (domain.equals("")) {
            dialog.proxy.setDomain(null);
          } else {
            dialog.proxy.setDomain(domain);
          }

          // Unlike setUser, this receives the user text untrimmed.
          dialog.proxy.setRawUser(dialog.userField.getText());

          // saved is set before dispose, so a caller waiting on the modal dialog sees it once
          // control returns.
          dialog.saved = true;
          dialog.dispose();
        }
      }
    });
    this.buttonPanel.add(this.okButton);

    this.cancelButton.setText(resources.getString("cancel"));
    this.cancelButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent evt)
      {
        // Leaves saved false and proxy as it was passed in.
        ProxyServerDialog.this.dispose();
      }
    });
    this.buttonPanel.add(this.cancelButton);

    getContentPane().add(this.buttonPanel, "South");

    // pack sizes the dialog from the preferred sizes, so it has to come after every component is
    // added.
    pack();
  }
}
