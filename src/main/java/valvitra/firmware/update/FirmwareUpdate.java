/*
 * Holds one firmware release: its id, date, name, numeric version, download path, notes and, once
 * fetched, the raw image bytes. Instances are built from a server JSON entry, where each missing
 * or malformed field falls back to -1 or null instead of failing. They can also be rebuilt from an
 * Android Parcel written by writeToParcel.
 */
package valvitra.firmware.update;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdate implements Parcelable
{
   public static final String ID = "id";
   public static final String VERSION = "version";
   public static final String NAME = "name";
   public static final String DATE = "date";
   public static final String PATH = "path";
   public static final String NOTES = "notes";

   private int mId;
   private Date mDate;
   private String mName;
   private double mVersionNumber;
   private String mPath;
   private String mNotes;
   
   private byte[] mData;
   
   public FirmwareUpdate()
   {
         
   }
   
   public FirmwareUpdate(Parcel parcel)
   {
      mId = parcel.readInt();
      String date = parcel.readString();
      // The date travels as a GMT string and is read back with the deprecated Date.parse; null
      // stays null. The read order must match writeToParcel field for field.
      mDate = (date == null) ? null : new Date(Date.parse(date));
      mName = parcel.readString();
      mVersionNumber = parcel.readDouble();
      mPath = parcel.readString();
      mNotes = parcel.readString();
      mData = parcel.createByteArray();
   }
   
   public FirmwareUpdate(JSONObject object)
   {
      // hh is the 12-hour hour field, and the pattern carries no AM/PM marker.
      SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm");
      
      try
      {
         mId = object.getInt(ID);
      } catch (JSONException e)
      {
         mId = -1;
         e.printStackTrace();
      }
      
      try
      {
         mName = object.getString(NAME);
      } catch (JSONException e)
      {
         mName = null;
         e.printStackTrace();
      }
      
      try
      {
         mDate = dateFormat.parse(object.getString(DATE));
      } catch (ParseException e)
      {
         mDate = null;
         e.printStackTrace();
      } catch (JSONException e)
      {
         e.printStackTrace();
      }
      
      
      try
      {
         mVersionNumber = object.getDouble(VERSION);
      } catch (JSONException e)
      {
         // -1 marks an unknown version; the DownloadManager check ignores any version not above 0.
         mVersionNumber = -1;
         e.printStackTrace();
      }
      
      try
      {
         mPath = object.getString(PATH);
      } catch (JSONException e)
      {
         mPath = null;
         e.printStackTrace();
      }

      try
      {
         mNotes = object.getString(NOTES);
      } catch (JSONException e)
      {
         mNotes = null;
         e.printStackTrace();
      }
   }

   public int getId()
   {
      return mId;
   }


   public void setId(int mId)
   {
      this.mId = mId;
   }


   public Date getDate()
   {
      return mDate;
   }


   public void setDate(Date mDate)
   {
      this.mDate = mDate;
   }


   public String getName()
   {
      return mName;
   }


   public void setName(String mName)
   {
      this.mName = mName;
   }


   public double getVersionNumber()
   {
      return mVersionNumber;
   }


   public void setVersionNumber(double mVersionNumber)
   {
      this.mVersionNumber = mVersionNumber;
   }


   public String getPath()
   {
      return mPath;
   }


   public void setPath(String mPath)
   {
      this.mPath = mPath;
   }


   public String getNotes()
   {
      return mNotes;
   }


   public void setNotes(String mNotes)
   {
      this.mNotes = mNotes;
   }


   public byte[] getData()
   {
      return mData;
   }


   /**
    * Each call returns a fresh stream starting at the first byte, backed by the stored array
    * itself.
    */
   public ByteArrayInputStream getDataStream()
   {
      // An update whose data was never added has no stream.
      return (mData == null) ? null : new ByteArrayInputStream(mData);
   }

   /**
    * Stores the array as given, without copying; later changes to it show through getData and new
    * streams.
    */
   public void addData(byte[] data)
   {
      mData = data;
   }


   @Override
   public int describeContents()
   {
      return 0;
   }


   @Override
   public void writeToParcel(Parcel parcel, int flags)
   {
      parcel.writeInt(mId);
      parcel.writeString((mDate == null) ? null : mDate.toGMTString());
      parcel.writeString(mName);
      parcel.writeDouble(mVersionNumber);
      parcel.writeString(mPath);
      parcel.writeString(mNotes);
      // The byte array goes last, matching createByteArray at the end of the Parcel constructor.
      parcel.writeByteArray(mData);
   }

   /**
    * Required by Parcelable for unmarshalling; it delegates to the Parcel constructor.
    */
   public static final Parcelable.Creator<FirmwareUpdate> CREATOR = new Parcelable.Creator<FirmwareUpdate>()
   {

      @Override
      public FirmwareUpdate createFromParcel(Parcel source)
      {
         return new FirmwareUpdate(source);
      }

      @Override
      public FirmwareUpdate[] newArray(int size)
      {
         return new FirmwareUpdate[size];
      }
   };
}
