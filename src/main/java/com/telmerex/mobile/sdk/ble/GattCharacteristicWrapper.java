package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

/**
 * The class performs the following
 * Handle the underlying characteristics
 *
 */
final class GattCharacteristicWrapper
{
   //===============
   // private data
   //===============

   /**
    * Log Handler
    */
   private static final LibLogger logger = LibLogger.getInstance();

   /**
    * UUID of this characteristic
    */
   private UUID characteristicUuid;

   /**
    * UUID of the service this characteristic belongs to.
    */
   private UUID serviceUuid;

   /**
    * Buffer for read and write operations
    */
   private byte[] readBuffer;
   /**
    * Incoming data is staged here and only becomes readable after commitWrite swaps the two
    * buffers.
    */
   private byte[] writeBuffer;

   /**
    * Size of the read/write buffer.
    */
   private int capacity;

   /**
    * Native characteristic
    */
   private BluetoothGattCharacteristic characteristic;

   /**
    * Value access limitations
    */
   private BleLibStates.BleAccess access;

   /**
    * Length of'the value in the read buffer
    */
   private int readLength;

   /**
    * Length of the value in the write buffer
    */
   private int writeLength;

   //============
   // Public API
   //============

   /**
    * The constructor create a wrapper around the native Bluetooth Gatt characteristic
    *
    * @param bufferSize The capacity of the value buffers
    * @param uuid The UUID of this characteristic
    * @param serviceUuid The UUID of the service this characteristic belongs to.
    * @param access The access flags for this characteristic
    * @throws BleOperationException if the capacity or the access flags are invalid
    */
   public GattCharacteristicWrapper(int bufferSize, UUID uuid, UUID serviceUuid, BleLibStates.BleAccess access)
           throws BleOperationException
   {
      this.characteristicUuid = uuid;
      this.capacity = bufferSize;
      this.access = access;
      this.serviceUuid = serviceUuid;

      // Negative sizes are not rejected here; array allocation throws for them instead.
      if (bufferSize > 250)
      {
         throw new BleOperationException("Capacity higher than 250 byte");
      }

      // allocate and zero read and write buffers
      readBuffer = new byte[bufferSize];
      writeBuffer = new byte[bufferSize];
      this.readLength = 0;
      this.writeLength = 0;

      int permissions;
      int properties;

      if (this.access == BleLibStates.BleAccess.BleAccessNotSet)
      {
         throw new BleOperationException("Error during BluetoothCharacteristic init, set Access condition.");
      }

      switch (this.access)
      {
         case BleAccessReadOnly:
            permissions = BluetoothGattCharacteristic.PERMISSION_READ;
            properties = BluetoothGattCharacteristic.PROPERTY_READ;
            break;
         case BleAccessWriteOnly:
            permissions = BluetoothGattCharacteristic.PERMISSION_WRITE;
            properties = BluetoothGattCharacteristic.PROPERTY_WRITE;
            break;
         case BleAccessReadWrite:
            permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
            properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
            break;
         default:
            throw new BleOperationException("Error during BluetoothCharacteristic init");
      }

      try
      {
         characteristic = new BluetoothGattCharacteristic(this.characteristicUuid,
                                                          properties,
                                                          permissions);
      }
      catch (Exception ex)
      {
         throw new BleOperationException("Error during BluetoothCharacteristic init", ex);
      }
   }


   //######################################################
   //
   //  GATT value reading and writing
   //
   //######################################################

   /**
    * Stores the value in the write buffer in case of a partial write.
    * @param value Value to be written
    * @param offset Offset of the write request, in case of a long write,
    *               else 0.
    */
   public void writeValue(final byte[] value, int offset)
   {
      int length = value.length;
      // the capacity of the value buffer is limited
      if ((value.length + offset) > capacity)
      {
         // the peer is trying to set more data than the capacity
         length = Math.max(0, capacity - offset);
         writeLength = capacity;
      }
      else
      {
         // data is okay to be written
         writeLength += value.length;
      }

      if (length > 0)
      {
         System.arraycopy(value, 0, writeBuffer, offset, length);
      }
   }

   /**
    * Resets the read and write buffers.
    */
   public void resetValues()
   {
      // set the values to all zeros
      Arrays.fill(writeBuffer, 0, writeLength, (byte)0);
      writeLength = 0;

      Arrays.fill(readBuffer, 0, readLength, (byte)0);
      readLength = 0;
   }

   /**
    * Erases any partial write, that has not been committed yet.
    */
   public void resetWriteBuffer()
   {
      // set the values to all zeros
      Arrays.fill(writeBuffer, 0, writeLength, (byte)0);
      writeLength = 0;
   }


   /**
    * Finalizes the write operation, moving the data from write buffer to read buffer.
    */
   public void commitWrite()
   {
      // After the swap, the old read buffer becomes the write buffer and is zeroed over the new
      // length. Bytes of a longer old value beyond that length can remain.
      readLength = writeLength;
      byte[] tmpBuff = readBuffer;
      readBuffer = writeBuffer;
      writeBuffer = tmpBuff;
      resetWriteBuffer();
   }

   /**
    * Returns the value stored in the characteristic.
    * @return stored value.
    */
   public byte[] getValue()
   {
      return Arrays.copyOfRange(readBuffer, 0, readLength);
   }

   /**
    * Returns the value starting from a give offset.
    * @param offset for the values.
    * @return value from a given offset, empty array in case of invalid offset.
    */
   public byte[] getValueFrom(int offset)
   {
      if (offset > readLength)
      {
         return new byte[0];
      }
      // An offset equal to the length returns an empty array, which ends a long read.
      return Arrays.copyOfRange(readBuffer, offset, readLength);
   }

   /**
    * Returns the length of the committed value.
    * @return - committed value length.
    */
   public int getValueLength()
   {
      return readLength;
   }

   /**
    *
    * @return characteristic value maximum capacity.
    */
   public int getCapacity()
   {
      return capacity;
   }

   public final UUID getCharacteristicUuid()
   {
      // Returns the native UUID, which is the same value passed to the constructor.
      return characteristic.getUuid();
   }

   public final BluetoothGattCharacteristic getCharacteristic()
   {
      return characteristic;
   }

   /**
    * To stream
    *
    * @return String
    */
   @Override
   public String toString()
   {
      String strOut = "Bluetooth Characteristic with UUID " + characteristic.getUuid() + " and " + capacity + " Bytes";

      return "" + strOut;
   }

   /**
    * Tests this obj for equality with the passed object
    *
    * @param object the object to test for equality with this obj
    * @return true if the object passed is equals to this obj
    */
   @Override
   public boolean equals(Object object)
   {
      // this obj is trivially equals to itself
      if (object == this)
      {
         return true;
      }
      else if (object instanceof GattCharacteristicWrapper == false)
      {
         return false;
      }

      // true if the two objects are instances of the
      // same class and the important members of both are equal
      GattCharacteristicWrapper ble = (GattCharacteristicWrapper)object;

      // test for valid references
      if (!ble.characteristicUuid.equals(this.characteristicUuid)) return false;
      if (!ble.serviceUuid.equals(this.serviceUuid)) return false;

      // to here so true
      return true;
   }


   /**
    * Returns a hash value for this instance of BleCharacteristic
    */
   @Override
   public int hashCode()
   {
      int hash = 1;

      hash = 181 * hash + (this.characteristicUuid != null ? this.characteristicUuid.hashCode() : 0);
      hash = 181 * hash + (this.serviceUuid != null ? this.serviceUuid.hashCode() : 0);

      return hash;
   }


}
