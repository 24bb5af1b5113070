/*
 * Holds descriptive data about a device: vendor, model, OS and SDK version strings, the push token
 * and its type, and a Capabilities value. Every field starts null, and null is read as "not set"
 * throughout. diff builds a new instance that carries only the fields where the second argument
 * differs from the first. hasData and toString treat any non-null field as present, so a diff of
 * two equal objects reports no data. equals and hashCode cover the same seven fields, so equal
 * objects always hash alike.
 */
package com.telmerex.mobile.sdk.b.device;

import com.telmerex.mobile.sdk.b.device.file.PushTokenType;
import com.telmerex.mobile.sdk.file.Capabilities;

public class DeviceInfo
{

  /**
   * A null field means unset: hasData ignores it, toString leaves it out, and diff leaves it null
   * in its result.
   */
  private String vendor = null;
  private String model = null;

  private String osVersion = null;
  private String sdkVersion = null;

  private PushTokenType pushType =  null;
  private String pushToken = null;

  private Capabilities interfaces = null;

  /**
   * Leaves all seven fields null, so hasData() returns false; diff uses this as its blank starting
   * result.
   */
  public DeviceInfo ()
  {

  }

  /**
   * Stores each argument as given, with no checks; any of them may be null.
   */
  public DeviceInfo (String vendor,String model,String osVersion, String sdkVersion, PushTokenType pushType, String pushToken, Capabilities interfaces)
  {
    this.vendor = vendor;
    this.model = model;

    this.osVersion = osVersion;
    this.sdkVersion = sdkVersion;

    this.pushType = pushType;
    this.pushToken = pushToken;

    this.interfaces = interfaces;
  }

  /**
   * Get phone's manufacturer
   * @return
   */
  public String getVendor ()
  {
    return this.vendor;
  }

  /**
   * Set phone's manufacturer
   * @param vendor
   */
  public void setVendor (String vendor)
  {
    this.vendor = vendor;
  }

  /**
   * Get phone's model
   * @return
   */
  public String getModel ()
  {
    return this.model;
  }

  /**
   * Set phone's model
   * @param model
   */
  public void setModel (String model)
  {
    this.model = model;
  }

  /**
   * Get phone's OS Version
   * @return
   */
  public String getOsVersion ()
  {
    return this.osVersion;
  }

  /**
   * Set phone's OS Version
   * @param osVersion
   */
  public void setOsVersion (String osVersion)
  {
    this.osVersion = osVersion;
  }

  /**
   * Get SDK Version
   * @return
   */
  public String getSdkVersion ()
  {
    return this.sdkVersion;
  }

  /**
   * Set SDK Version
   * @param sdkVersion
   */
  public void setSdkVersion (String sdkVersion)
  {
    this.sdkVersion = sdkVersion;
  }

  /**
   * Get Push token type
   * @return
   */
  public PushTokenType getPushType ()
  {
    return this.pushType;
  }

  /**
   * Set Push token type
   * @param pushType
   */
  public void setPushType (PushTokenType pushType)
  {
    this.pushType = pushType;
  }

  /**
   * Get device's push token
   * @return
   */
  public String getPushToken ()
  {
    return this.pushToken;
  }

  /**
   * Set device's push token
   * @param pushToken
   */
  public void setPushToken (String pushToken)
  {
    this.pushToken = pushToken;
  }

  /**
   * Get device's capabilities
   * @return
   */
  public Capabilities getInterfaces ()
  {
    return this.interfaces;
  }

  /**
   * Set device's capabilities
   * @param interfaces
   */
  public void setInterfaces (Capabilities interfaces)
  {
    this.interfaces = interfaces;
  }

  // -----------------------------------------------------------------------------------------------------------------

  /**
   * Compares two device information and returns the difference between them
   * @param a
   * @param b
   * @return
   */
  public static DeviceInfo diff (DeviceInfo a, DeviceInfo b)
  {
    // Starts empty, and a field is copied only when the two sides differ. A field that changed
    // from a value in a to null in b therefore stays null, the same as an unchanged field.
    DeviceInfo result = new DeviceInfo();

    // Objects.equals treats two nulls as equal. Example: a vendor "X" and b vendor "Y" gives
    // result vendor "Y", while two "X" values leave it null. Both a and b must be non-null, or the
    // first getter call throws NullPointerException.
    if (!java.util.Objects.equals(a.getVendor(), b.getVendor()))
    {
      result.vendor = b.getVendor();
    }

    if (!java.util.Objects.equals(a.getModel(), b.getModel()))
    {
      result.model = b.getModel();
    }

    if (!java.util.Objects.equals(a.getOsVersion(), b.getOsVersion()))
    {
      result.osVersion = b.getOsVersion();
    }

    if (!java.util.Objects.equals(a.getSdkVersion(), b.getSdkVersion()))
    {
      result.sdkVersion = b.getSdkVersion();
    }

    if (!java.util.Objects.equals(a.getPushType(), b.getPushType()))
    {
      result.pushType = b.getPushType();
    }

    if (!java.util.Objects.equals(a.getPushToken(), b.getPushToken()))
    {
      result.pushToken = b.getPushToken();
    }

    if (!java.util.Objects.equals(a.getInterfaces(), b.getInterfaces()))
    {
      result.interfaces = b.getInterfaces();
    }

    return result;
  }

  /**
   * Check if DeviceInfo has fields set
   * @return
   */
  public boolean hasData()
  {
    // Starts false and turns true once any one of the seven fields is non-null; the order of the
    // checks does not matter.
    boolean data = false;

    data = (sdkVersion != null) ? true : data;
    data = (vendor != null) ? true : data;
    data = (model != null) ? true : data;
    data = (osVersion != null) ? true : data;
    data = (pushType != null) ? true : data;
    data = (pushToken != null) ? true : data;
    data = (interfaces != null) ? true : data;

    return data;
  }

  @Override public String toString ()
  {
    if (hasData())
    {
      String result = "SDK Device Info with data:";

      // Rebuilds the text from the fixed prefix, so each segment follows the same " -> " pattern.
      // Example: vendor "V" and model "M" give "SDK Device Info with data: -> Phone Vendor: V ->
      // Phone Model: M".
      if (vendor != null)
        result = "SDK Device Info with data: " + "-> Phone Vendor: " + this.vendor;

      if (model != null)
        result = result + " -> Phone Model: " + this.model;

      if (osVersion != null)
        result = result + " -> Phone OS Version: " + this.osVersion;

      if (sdkVersion != null)
        result = result + " -> SDK Version: " + this.sdkVersion;

      if (pushType != null)
        result = result + " -> Push Type: " + this.pushType;

      if (pushToken != null)
        result = result + " -> Push Token: " + this.pushToken;

      if (interfaces != null)
        result = result + " -> Interfaces: " + this.interfaces.toString();

      return result;
    }
    else
    {
      return "SDK Device Info without data";
    }
  }

  @Override public boolean equals(Object o)
  {
    if(this == o) return true;
    // Compares exact runtime classes, so an instance of a subclass never equals a plain
    // DeviceInfo.
    if(o == null || getClass() != o.getClass()) return false;

    DeviceInfo that = (DeviceInfo) o;

    if(vendor != null ? !vendor.equals(that.vendor) : that.vendor != null) return false;
    if(model != null ? !model.equals(that.model) : that.model != null) return false;
    if(osVersion != null ? !osVersion.equals(that.osVersion) : that.osVersion != null) return false;
    if(interfaces != null ? !interfaces.equals(that.interfaces) : that.interfaces != null) return false;
    if(pushType != null ? !pushType.equals(that.pushType) : that.pushType != null) return false;
    if(pushToken != null ? !pushToken.equals(that.pushToken) : that.pushToken != null) return false;
    return sdkVersion != null ? sdkVersion.equals(that.sdkVersion) : that.sdkVersion == null;
  }

  @Override public int hashCode()
  {
    // Seeds with 17 and folds in each field with factor 31, using 0 for null. It uses the same
    // fields as equals, which keeps the equals/hashCode contract.
    int result = 17;
    result = 31 * result + (vendor != null ? vendor.hashCode() : 0);
    result = 31 * result + (model != null ? model.hashCode() : 0);
    result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
    result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
    result = 31 * result + (pushType != null ? pushType.hashCode() : 0);
    result = 31 * result + (pushToken != null ? pushToken.hashCode() : 0);
    result = 31 * result + (interfaces != null ? interfaces.hashCode() : 0);
    return result;
  }


}
