/*
 * Tracks support, hardware, activation and mode flags for the BLE and HCE interfaces, and mirrors
 * them into project registrations with a DeviceRegistry. Calls to register and unregister pass
 * mode changes to the backend and toggle the per-interface mode flags. While running,
 * refreshDeployed walks the registry's deployed files and hands each one to updateRegistration per
 * interface. updateRegistration keeps a file-key-to-project map so that files sharing a project
 * register it once. Turning running off drops and unregisters the projects of all files.
 */
package com.telmerex.mobile.sdk.activation;

import com.telmerex.mobile.sdk.internal.DeviceRegistry;
import com.telmerex.mobile.sdk.internal.RegistryException;
import com.telmerex.mobile.sdk.b.device.AddressingMode;
import com.telmerex.mobile.sdk.b.device.ProvisionState;
import com.telmerex.mobile.sdk.b.device.InternalRfInterface;
import com.telmerex.mobile.sdk.b.device.file.FileState;
import com.telmerex.mobile.sdk.b.device.file.SdkFile;
import com.telmerex.mobile.sdk.file.Capabilities;

import java.util.HashMap;

/**
 * This class tracks activation changes with respect to modes and interfaces, and registers mode changes
 * with a {@code DeviceRegistry} object. 
 */
public class ActivationTracker
{
  private Object lock = new Object();
  
  /**
   * Supplies the file list and receives every activate and deactivate call; its RegistryException
   * is either turned into ActivationException or swallowed.
   */
  private DeviceRegistry backend;
  
  private boolean bleActive;
  private boolean hceActive;
  private boolean bleSupported;
  private boolean hceSupported;
  private boolean bleHwEnabled;
  private boolean hceHwEnabled;
  private boolean bleModeEnabled;
  private boolean hceModeEnabled;
  /**
   * Gates refreshDeployed, which only works while true, and stopMonitoring/unregisterAll, which
   * only work while false.
   */
  private boolean running;
  /**
   * Maps file key to project id for files whose project is registered on HCE; a project stays
   * registered while any key still maps to it.
   */
  private HashMap<String, Long> hceRegistrations;
  private HashMap<String, Long> bleRegistrations;
  
  
  /**
   * Creates a new instance of this class, using the given registry.
   * 
   * @param pBackend
   *     registry that project registrations are sent to
   */
  public ActivationTracker( DeviceRegistry pBackend )
  {
    backend = pBackend;

    bleActive       = false;
    hceActive       = false;
    bleSupported    = false;
    hceSupported    = false;
    bleHwEnabled    = false;
    hceHwEnabled    = false;
    bleModeEnabled  = false;
    hceModeEnabled  = false;
    running         = false;
    hceRegistrations = new HashMap<String, Long>(10);
    bleRegistrations = new HashMap<String, Long>(10);
  }
  
  /**
   * Overwrites only the two support flags and triggers no refresh; later updateState calls may
   * change them again.
   */
  public void applyCapabilities( Capabilities pCapabilities )
  {
    bleSupported = pCapabilities.isBleSupported();
    hceSupported = pCapabilities.isHceSupported();
  }
  
  /**
   * Starts or stops tracking; stopping unregisters the projects of all files.
   */
  public void setRunning( boolean pRunning )
  {
    // A repeated call with the same value does nothing, so refresh or unregistration runs only on
    // an actual transition.
    if( pRunning == running )
    {
      return;
    }

    // The flag must change before the calls below, because refreshDeployed returns early unless
    // running and stopMonitoring returns early while running.
    running = pRunning;
    if( running )
    {
      refreshDeployed();
    }
    else
    {
      stopMonitoring();
    }
  }
  
  public boolean getRunning() 
  { 
    return running; 
  }
  
  /**
   * Checks neither running nor the file's deployed state, unlike refreshDeployed.
   */
  public void refreshDevice( SdkFile pFile )
  {
    updateRegistration(pFile, InternalRfInterface.BLE, bleModeEnabled);
    updateRegistration(pFile, InternalRfInterface.HCE, hceModeEnabled);
  }
  
  /**
   * Updates the registrations of all deployed files while running.
   */
  public void refreshDeployed()
  {
    if( !running )
    {
      return;
    } 
    
    try
    {
      // A failure to get the files ends the pass silently; files already handled keep their
      // updated registrations.
      for( SdkFile tFile : backend.getFiles() )
      {
        // Files that are not deployed are skipped here, so any registration they hold is left in
        // place.
        if( tFile.getState() != FileState.deployed )
        {
          continue;
        }

        updateRegistration(tFile, InternalRfInterface.BLE, bleModeEnabled);
        updateRegistration(tFile, InternalRfInterface.HCE, hceModeEnabled);
      }
    }
    catch( RegistryException e )
    {
      return;
    }    
  }
  
  public void stopMonitoring()
  {
    if( running )
    {
      return;
    }

    unregisterAll();
  }
  
  public void register(  long pProjectId, AddressingMode pType, InternalRfInterface pInterface )
  throws ActivationException
  {
    // The backend call comes first; if it throws, the mode flag stays unchanged and no refresh
    // happens.
    registerWithBackend(pProjectId, pType, pInterface);
    
    // Only MobileAppIdMode toggles a mode flag; other modes are passed to the backend and nothing
    // more.
    if( pType == AddressingMode.MobileAppIdMode )
    {
      if( pInterface == InternalRfInterface.BLE )
      {
        bleModeEnabled = true;
      }
      else if( pInterface == InternalRfInterface.HCE )
      {
        hceModeEnabled = true;
      }
    }
    
    // When stopped, stopMonitoring clears any file registrations that remain.
    if( running )
    {
      refreshDeployed();
    }
    else
    {
      stopMonitoring();
    }
  }
  
  public void unregister(  long pProjectId, AddressingMode pType, InternalRfInterface pInterface )
  throws ActivationException
  {
    unregisterWithBackend(pProjectId, pType, pInterface);
    
    if( pType == AddressingMode.MobileAppIdMode )
    {
      if( pInterface == InternalRfInterface.BLE )
      {
        bleModeEnabled = false;
      }
      else if( pInterface == InternalRfInterface.HCE )
      {
        hceModeEnabled = false;
      }      
    }
    
    if( running )
    {
      refreshDeployed();
    }
    else
    {
      stopMonitoring();
    }
  }
  
  /**
   * Applies a new provisioning state of the given interface to the tracked flags.
   */
  public void updateState( InternalRfInterface pInterface, ProvisionState pNewState )
  {
    // Each provisioning state sets some flags and leaves the rest as they were; other interfaces
    // change no flags but still refresh.
    if( pInterface == InternalRfInterface.BLE )
    {
      switch( pNewState )
      {
        case UNKNOWN:
          bleActive     = false;
          bleSupported  = false;
          bleHwEnabled  = false;
          break;
        case NOT_HW_ENABLED:
          bleActive     = false;
          bleHwEnabled  = false;
          break;
        // Only hardware enablement is set; active and supported keep their previous values.
        case HW_ENABLED:
          bleHwEnabled  = true;
          break;
        case NOT_SUPPORTED:
          bleSupported  = false;
          bleActive     = false;
          bleHwEnabled  = false;
          break;
        // Being activated implies both support and enabled hardware.
        case ACTIVATED:
          bleActive     = true;
          bleSupported  = true;
          bleHwEnabled  = true;
          break;
        // Hardware is still enabled but the interface is inactive; support is not touched.
        case DEACTIVATED:
          bleActive     = false;
          bleHwEnabled  = true;
          break;
        default:
          break;
      }
    }
    else if( pInterface == InternalRfInterface.HCE )
    {
      switch( pNewState )
      {
        case UNKNOWN:
          hceActive     = false;
          hceSupported  = false;
          hceHwEnabled  = false;
          break;
        case NOT_HW_ENABLED:
          hceActive     = false;
          hceHwEnabled  = false;
          break;
        case HW_ENABLED:
          hceHwEnabled  = true;
          break;
        case NOT_SUPPORTED:
          hceSupported  = false;
          hceActive     = false;
          hceHwEnabled  = false;
          break;
        case ACTIVATED:
          hceActive     = true;
          hceSupported  = true;
          hceHwEnabled  = true;
          break;
        case DEACTIVATED:
          hceActive     = false;
          hceHwEnabled  = true;
          break;
        default:
          break;
      }
    }

    if( running )
    {
      refreshDeployed();
    }
  }
  
  public boolean isActive( InternalRfInterface pInterface )
  throws ActivationException
  {
    // Interfaces other than BLE and HCE report false.
    switch( pInterface )
    {
      case BLE:
        return bleActive;
      case HCE:
        return hceActive;
      default:
        return false;
    }
  }
  
  public boolean isSupported( InternalRfInterface pInterface )
  throws ActivationException
  {
    switch( pInterface )
    {
      case BLE:
        return bleSupported;
      case HCE:
        return hceSupported;
      default:
        return false;
    }
  }
  
  public boolean isHwEnabled( InternalRfInterface pInterface )
  throws ActivationException
  {
    switch( pInterface )
    {
      case BLE:
        return bleHwEnabled;
      case HCE:
        return hceHwEnabled;
      default:
        return false;
    }
  }
  
  private void registerWithBackend( long pProjectId, AddressingMode pType, InternalRfInterface pInterface )
  throws ActivationException
  {
    try
    {
      backend.activateInterfaceWithMode( pProjectId, pType, pInterface );
    }
    catch( RegistryException e )
    {
      // The registry's reason is carried into the ActivationException.
      throw new ActivationException( e.getReason() );
    }
  }
  
  private void unregisterWithBackend( long pProjectId, AddressingMode pType, InternalRfInterface pInterface )
  throws ActivationException
  {
    try
    {
      backend.deactivateInterfaceWithMode( pProjectId, pType, pInterface );
    }
    catch( RegistryException e )
    {
      throw new ActivationException( e.getReason() );
    }    
  }
  
  private void unregisterAll()
  {
    if( running )
    {
      return;
    }
    
    try
    { 
      // Unlike refreshDeployed, this covers files in every state.
      for( SdkFile tFile : backend.getFiles() )
      {
        // Passing false forces the drop branch of updateRegistration for every tracked key.
        updateRegistration(tFile, InternalRfInterface.BLE, false); 
        updateRegistration(tFile, InternalRfInterface.HCE, false);
      }
    }
    catch( RegistryException e )
    {
      return;
    }
  }
  
  /**
   * Registers the file's project on the interface when the file is persisted and the mode is
   * enabled; otherwise drops the file and unregisters its project once no other file uses it.
   */
  private void updateRegistration( SdkFile pFile, InternalRfInterface pInterface, boolean pEnabled )
  {
    // Example: a persisted file with the mode enabled activates; a file that is not persisted is
    // dropped even if the mode is enabled.
    boolean activate = ( pFile.getPersisted() && pEnabled );
    HashMap<String, Long> registrations;
    
    if( pInterface == InternalRfInterface.BLE )
    {
      registrations = bleRegistrations;
    }
    else if( pInterface == InternalRfInterface.HCE )
    {
      registrations = hceRegistrations;
    }
    else
    {
      return;
    }
    
    if( activate )
    {
      // Another key already holds this project, so only the key is recorded and no backend call is
      // made; e.g. files A and B share project 7, A registers 7 and B only adds its entry.
      if( registrations.containsValue(pFile.getProjectId()) )
      {
        registrations.put( pFile.getFileKey(), pFile.getProjectId() );
      }
      else if( registrations.get(pFile.getFileKey()) == null )
      {
        try 
        {
          // The entry is added before the backend call and removed if it fails, so the map lists
          // only projects the backend accepted.
          registrations.put( pFile.getFileKey(), pFile.getProjectId() );
          registerWithBackend(pFile.getProjectId(), AddressingMode.ProjectIdMode, pInterface);
        } 
        catch( ActivationException e )
        {
          registrations.remove( pFile.getFileKey() );
        }
      }
    }
    else // !activate
    {
      if( registrations.get(pFile.getFileKey()) == null )
      {
        return;
      }

      // The project id is read from the map, as recorded when the key was added.
      long projectId = registrations.get(pFile.getFileKey());
      registrations.remove( pFile.getFileKey() );

      // Continuing the example, dropping A leaves B mapped to 7, so 7 stays registered; dropping B
      // afterwards unregisters it.
      if( !registrations.containsValue(projectId) )
      {
        try 
        {
          // A failure is ignored; the map entry has already been removed either way.
          unregisterWithBackend(pFile.getProjectId(), AddressingMode.ProjectIdMode, pInterface);
        } 
        catch( ActivationException e ) {}
      }
    }
  }
}
