/*
 * Holds a binary attachment together with its owning entity, company, location fix, repository and
 * upload counters. WriteBinaryFile saves the in-memory bytes to BINARIES_FOLDER as GUID.extension,
 * records LocalPath and SizeBytes, and clears Bytes. Both GetImage methods decode the file at
 * LocalPath, and the sized one samples down by a power of two. The nested enum maps stored integer
 * codes to types, and each type to a remote folder name.
 */
package binaries;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;

public class beBinary implements Serializable {
    /**
     * Holds the content in memory until WriteBinaryFile saves it. After that it is null and
     * LocalPath points at the file.
     */
    public byte[] Bytes;
    public int Entity;
    public String EntityGUID;
    public int CompanyID;
    public String FileName;
    public String Extension;
    public String Ref1;
    public double Latitude = 0, Longitude = 0, Accuracy;
    public String Provider;
    public String LocalPath;
    /**
     * Set to the byte count of the content when it is written.
     */
    public double SizeBytes;
    public int RepositoryID;
    public String RepositoryFolder;
    public long GpsDate;
    public int Attempts = 0;
    public int TransferID = 0;
    public String GUID;
    public enumBinaryType TypeID;
    public int Uploaded;
    public int Exported = 0;

    public beBinary() {

    }

    public boolean WriteBinaryFile() throws Exception {
        boolean ret = true;
        try {
            // A null Bytes means the content is already on disk, so repeated calls return true
            // without writing.
            if (Bytes == null) //Already Written
            {
                return ret;
            }

            if (TypeID == enumBinaryType.NONE) {
                throw new Exception("Binary Type is required");
            }

            if (Extension == null || Extension.equals("")) {
                if (FileName != null && !FileName.equals("")) {
                    // Splits only at the last dot. "photo.v2.jpg" gives "jpg", while "photo" gives
                    // one part and leaves Extension empty, which the next check rejects.
                    String[] enteries = FileName.split("\\.(?=[^\\.]+$)");
                    Extension = "";
                    if (enteries.length > 1) {
                        Extension = enteries[enteries.length - 1];
                    }
                }

                if (Extension == null || Extension.equals("")) {
                    throw new Exception("Binary Extension is required");
                }
            }

            String filename = GUID + "." + Extension;
            // The folder constant and the file name are joined with no separator added.
            File file = new File(Registry.BINARIES_FOLDER + filename);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(Bytes);
            fos.flush();
            fos.close();
            // Path and size are recorded before Bytes is cleared, because the size is read from
            // the array.
            this.LocalPath = file.getPath();
            this.SizeBytes = Bytes.length;
            this.Bytes = null;
        } catch (Exception ex) {
            ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "WriteBinaryFile");
            ret = false;
        }
        return ret;
    }

    public Bitmap GetImage() throws Exception {
        Bitmap bitmap = null;
        try {
            // Relies on LocalPath as set by WriteBinaryFile. A missing file gives null.
            File file = new File(this.LocalPath);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        } catch (Exception ex) {
            ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "GetImage");
        }
        return bitmap;
    }

    /**
     * Method to get the image
     *
     * @param reqWidth  Width of the Image
     * @param reqHeight Height of the Image
     * @return Bitmap Image specfic size
     * @throws Exception
     */
    public Bitmap GetImage(int reqWidth, int reqHeight) throws Exception {
        Bitmap bitmap = null;
        try {
            File file = new File(this.LocalPath);

            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());



                Uri uri = Uri.fromFile(file);

                // track how big it will be once it gets to the ImageView.
                int scaleFactor = 1;
                //get real size of the Original Image
                InputStream inputStream = Registry.GetInstance().getContentResolver().openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass decodes only the dimensions, into outWidth and outHeight.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                int bmpWidth = options.outWidth;
                int bmpHeight = options.outHeight;

                // Halves until either side falls below the request, so the sample size is a power
                // of two. For example, 4000x3000 with a 1000x1000 request goes to 2000x1500, then
                // 1000x750, giving scale 4.
                while (bmpWidth >= reqWidth && bmpHeight >= reqHeight) {
                    bmpWidth /= 2;
                    bmpHeight /= 2;
                    scaleFactor *= 2;
                }

                BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                sampleOptions.inSampleSize = scaleFactor;
                sampleOptions.inDensity = 72;
                // A fresh stream is opened because reading the bounds consumed the first one.
                InputStream sampleStream = Registry.GetInstance().getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(sampleStream,null,sampleOptions);
            }
        } catch (Exception ex) {
            ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "GetImage");
        }
        return bitmap;
    }

    public enum enumBinaryType {
        NONE(0),
        SIGNATURE(1),
        PICTURE(2),
        GALLERY_IMAGE(3),
        VIDEO(4),
        FILE(5),
        AUDIO(6),
        ELD_SUBMISSIONS(7);
        
        public int Value = 0;

        enumBinaryType(int value) {
            Value = value;
        }

        /**
         * Searches the values in order. An unmatched code returns NONE rather than throwing.
         */
        public static enumBinaryType fromInteger(int x) {
            for (enumBinaryType type : enumBinaryType.values()) {
                if (type.Value == x) {
                    return type;
                }
            }
            return NONE;
        }

        /**
         * PICTURE and GALLERY_IMAGE share "Pictures/", and NONE maps to "Files/" like FILE.
         */
        public String GetRemoteFolder() {
            String folder=null;
            switch(this){
                case NONE:
                    folder="Files/";
                    break;
                case SIGNATURE:
                    folder="Signatures/";
                    break;
                case PICTURE:
                    folder="Pictures/";
                    break;
                case GALLERY_IMAGE:
                    folder="Pictures/";
                    break;
                case VIDEO:
                    folder="Videos/";
                    break;
                case FILE:
                    folder="Files/";
                    break;
                case AUDIO:
                    folder="Audios/";
                    break;
                case ELD_SUBMISSIONS:
                    folder="ELD/Submissions/";
                    break;
                default:
                    folder="Files/";
            }
            return folder;
        }
    }
}
