package com.telmerex.mobile.sdk.ble;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Parses BLE advertising data made of length-type-data records and extracts a 128-bit service UUID
 * (type 7). 0x7FFF marks a field as not found.
 */
public final class AdvertisingDataParser
{

   // ===============
   // private data
   // ===============

   /**
    * Buffer used to perform the parsning of these data
    */
   private ByteBuffer buffer = null;

   /**
    * Offset of the Flag data
    */
   private int flagsOffset = 0x7FFF;

   /**
    * Length of the flag data
    */
   private int flagsLength = 0x7FFF;

   /**
    * Offset of the service uuid
    */
   private int uuidOffset = 0x7FFF;

   /**
    * Length of the service uuid in bytes
    */
   private int uuidLength = 0x7FFF;

   // ============
   // Public API
   // ============

   public void loadData(final byte[] advertiseData)
   {
      // The lengths are not reset. Only the offsets decide validity after a reload.
      flagsOffset = 0x7FFF;
      uuidOffset = 0x7FFF;

      buffer = ByteBuffer.allocateDirect(advertiseData.length);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(advertiseData);
      ((Buffer) buffer).flip();

      parseRecords();
   }

   public boolean isValid()
   {
      // uuid must be found
      if (uuidOffset == 0x7FFF)
      {
         return false;
      }

      //uuid length must be 16.
      if (uuidLength != 16)
      {
         return false;
      }

      //make sure data is loaded.
      return (buffer != null);
   }

   public final UUID getServiceUuid()
   {
      if (!isValid())
      {
         return null;
      }

      // parse out the service UUID
      ((Buffer) buffer).position(uuidOffset);
      long nextLong = buffer.getLong();
      long mostSigBits = buffer.getLong();

      return new UUID(mostSigBits, nextLong);
   }

   // ==============
   // private data
   // ==============

   /**
    * Parses the bytes that made up the advertising data. The structure of the
    * advertising data is as follows:
    * <p>
    *       (length byte)(data type (8 bit))   -> <data>
    *       (length byte)(data type (8 bit))   -> <data>
    *       length includes the type byte. This is used
    * to determine the length of the <data> element (or a series of bytes) that follows.
    * </p>
    */
   private void parseRecords()
   {
      // expect a series of records in the form (Length byte), (Type byte) -> <data>. Go
      // round the loop until there are no more records or a record of type 0x0 is found
      while (buffer.remaining() >= 2)
      {
         // The length byte covers the type byte, so the content is length - 1 bytes. A record
         // whose content would pass the end of the buffer stops the parse.
         int length = buffer.get() & 0xFF;
         byte dataType = buffer.get();
         int recordOffset = buffer.position(); // beginning of record content

         // the record content must lie within the advertising data
         if ((length < 1) || ((length - 1) > buffer.remaining()))
         {
            break;
         }

         // decode the data type
         if (dataType == 7)
         {
            // this is the service UUID
            uuidOffset = recordOffset;             // starting offset of the UUID data
            // A second UUID record overwrites the first one.
            int realLength = length - 1; // length of data does not include type
            uuidLength = realLength;

            // move to the next record
            ((Buffer) buffer).position(recordOffset + realLength);
         }
         else if (dataType == 1)
         {
            // record containing flags
            flagsOffset = recordOffset;
            flagsLength = length - 1; // length of data does not include type
            ((Buffer) buffer).position(recordOffset + flagsLength);
         }
         else if (dataType == 0)
         {
            // be tolerant about a null length (corresponding to advType 0x0)
            break;
         }
         else
         {
            // move to next record in the packet - the current one is not one that we understand
            ((Buffer) buffer).position(recordOffset + length - 1);
         }
      }
   }

}
