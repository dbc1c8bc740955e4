/*
 * Modal Swing dialog that asks for a token PIN, with a checkbox to remember it. Because it is
 * modal, a caller's setVisible(true) blocks until the accept button, the cancel button or the
 * window close box hides the dialog. The caller then reads the static DIALOG_RESULT to tell accept
 * from cancel, and reads the PIN and checkbox through the getters. The setters let a caller
 * prefill a saved PIN and flag before showing the dialog.
 */
package obnoZo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PINCodeDialog extends JDialog
{
    /**
     * Static, so it is shared by every instance; it keeps the value from the last dialog closed
     * until another button press or close changes it.
     */
    public static boolean DIALOG_RESULT = false;
    /**
     * Declared as JTextField but built as a JPasswordField, so typed characters are masked;
     * getText still returns the plain text.
     */
    private JTextField mPINCodeTextField = new JPasswordField();
    private JLabel mEnterPINCodeLabel = new JLabel();
    private JButton mSignButton = new JButton();
    private JButton mCancelButton = new JButton();
	private JCheckBox mSavePINCodeCheckBox= new JCheckBox();

	public PINCodeDialog()
	{
		// Set modal for dialog
		
        this.setModal(true);
				
        // Set layout for dialog
        this.getContentPane().setLayout(null);
        
        // Set size for dialog
        this.setSize(new Dimension(280, 150));
        
        // Set dialog background
        this.setBackground(SystemColor.control);
        
        // Set dialog title
        this.setTitle("VNPT");
        
        this.setResizable(false);
        
        // Set dialog position
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The size is set first so centering uses the real 280x150; on a 1920x1080 screen the
        // dialog lands at (820, 465).
        Dimension dialogSize = this.getSize();
        int centerPosX = (screenSize.width - dialogSize.width) / 2;
        int centerPosY = (screenSize.height - dialogSize.height) / 2;
        this.setLocation(centerPosX, centerPosY);
		
		
        mEnterPINCodeLabel.setText("Số PIN");
        // With the null layout, every component is placed only by these explicit bounds.
        mEnterPINCodeLabel.setBounds(new Rectangle(15, 30, 350, 15));
        mEnterPINCodeLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12));
        
        mPINCodeTextField.setBounds(new Rectangle(70, 25, 180, 25));
        mPINCodeTextField.setFont(new java.awt.Font("DialogInput", java.awt.Font.PLAIN, 12));
		
		mSavePINCodeCheckBox.setText("Ghi nhớ mật khẩu");
        mSavePINCodeCheckBox.setBounds(new Rectangle(70, 50, 180, 25));
        mSavePINCodeCheckBox.setFont(new java.awt.Font("DialogInput", java.awt.Font.PLAIN, 12));
		
		mSignButton.setText("Chấp nhận");
        mSignButton.setBounds(new Rectangle(70, 80, 95, 25));
        mSignButton.addActionListener(new java.awt.event.ActionListener()
        {
			@Override
            public void actionPerformed(ActionEvent e)
            {
                signButton_actionPerformed();
            }
        });
        
        mCancelButton.setText("Bỏ qua");
        mCancelButton.setBounds(new Rectangle(175, 80, 75, 25));
        mCancelButton.addActionListener(new java.awt.event.ActionListener()
        {
			@Override
            public void actionPerformed(ActionEvent e)
            {
                cancelButton_actionPerformed();
            }
        });
        
        this.getContentPane().add(mEnterPINCodeLabel, null);
        this.getContentPane().add(mPINCodeTextField, null);
        this.getContentPane().add(mSavePINCodeCheckBox, null);
        this.getContentPane().add(mCancelButton, null);
        this.getContentPane().add(mSignButton, null);
        
        // Pressing Enter in the dialog triggers the accept button.
        this.getRootPane().setDefaultButton(mSignButton);
		
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent windowEvent) {
				// Focus goes to the PIN field once the window is shown, so the user can type at
				// once.
				mPINCodeTextField.requestFocus();
			}
			
			@Override
			public void windowClosing(WindowEvent e)
            {
                // Closing with the window's close box counts as cancel.
                DIALOG_RESULT = false;
            }
        });
	}

	private void signButton_actionPerformed()
    {
        // Hiding the modal dialog lets the caller's setVisible(true) return.
        this.setVisible(false);
        DIALOG_RESULT = true;
    }

    private void cancelButton_actionPerformed()
    {
        this.setVisible(false);
        DIALOG_RESULT = false;
    }
	
	/**
	 * Returns the typed text, which may be empty if nothing was entered.
	 */
	public String getTokenPINCode()
    {
        return mPINCodeTextField.getText();
    }
	
	public boolean isSavePINCode()
    {
        return this.mSavePINCodeCheckBox.isSelected();
    }
	
	public void setSavePINCode(boolean savePINCode)
    {
        this.mSavePINCodeCheckBox.setSelected(savePINCode);
    }
	
	public void setTokenPINCode(String pinCode)
    {
        this.mPINCodeTextField.setText(pinCode);
    }
}
