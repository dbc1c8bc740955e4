/*
 * Serializable holder for a token PIN as bytes and a flag, true by default, saying whether that
 * PIN should be remembered.
 */
package obnoZo;

import java.io.Serializable;

public class ConfigInfo implements Serializable
{
	
	private byte[] pinCode;
	
	// Co ghi nho PIN code khong?
	private boolean savePINCode=true;

	
	public void setPinCode(byte[] pinCode)
	{
		this.pinCode=pinCode;
	}
	
	public byte[] getPinCode()
	{
		return pinCode;
	}
	
	public void setSavePINCode(boolean savePINCode)
	{
		this.savePINCode=savePINCode;
	}
	
	public boolean isSavePINCode()
	{
		return savePINCode;
	}

	
}
