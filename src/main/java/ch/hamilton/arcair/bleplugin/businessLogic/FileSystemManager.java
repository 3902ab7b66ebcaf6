package ch.hamilton.arcair.bleplugin.businessLogic;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import ch.hamilton.arcair.bleplugin.Helper;
import ch.hamilton.arcair.bleplugin.model.FileAttribute;
import ch.hamilton.arcair.bleplugin.model.TransferFileType;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

public class FileSystemManager {

    private static final String CipherMode						= "AES/CFB/NoPadding";
    private static final String EncryptPassword					= "ENCRYPTION_PASSWORD_PLACEHOLDER";

    private static final String TAG = "FileSystemManager";

    /**
     * The one and only instance of this singleton calls:
     */
    private static FileSystemManager sharedInstance;

    private final TransferFileType[] fileTypes;

    private final Context appContext;

    /**
     * This comparator ignores case and compares alphabetically the file names.
     */
    private Comparator<String> alphabeticalComparator = new Comparator<String>() {
        @Override
        public int compare(String string1, String string2) {
            int compare = String.CASE_INSENSITIVE_ORDER.compare(string1, string2);
            if(compare == 0)
                return string1.compareTo(string2);
            return compare;
        }
    };

    /**
     * This is the private constructor. External classes can only get the single instance by calling getInstance.
     */
    private FileSystemManager(Context applicationContext) {
        appContext = applicationContext;
        fileTypes = new TransferFileType[] {
            new TransferFileType("sta", "txt",  (short) 0x01),
            new TransferFileType("dat", "txt",  (short) 0x02),
            new TransferFileType("cal", "cal",  (short) 0x03),
            new TransferFileType("cmu", "cmu",  (short) 0x04),
            new TransferFileType("ver", "ver",  (short) 0x05),
            new TransferFileType("lst", "lst",  (short) 0x06),
            new TransferFileType("con", "con",  (short) 0x07),
            new TransferFileType("prc", "prc",  (short) 0x0A),
            new TransferFileType("pro", "pro",  (short) 0xA0),
            new TransferFileType("upc", "upc",  (short) 0xA2),
            new TransferFileType("cpr", "cpr",  (short) 0xA3),
            new TransferFileType("experiments", "csv",  (short) 0xA4, true),
            new TransferFileType("ocr", "ocr",  (short) 0xA5),
            new TransferFileType("lic", "lic",  (short) 0xB1),
            new TransferFileType("lic", "lic",  (short) 0xB2, true),
            new TransferFileType("aud", "aud",  (short) 0xC1),
            new TransferFileType("awc", "awc",  (short) 0xC2)
        };

        setupDirectories(applicationContext);
    }

    /**
     * Creates the singleton instance if it hasn't been created and returns it. By calling getInstance
     * the first time, this manager-instance will be created. From that point on, it will be used by
     * the app.
     *
     * @param applicationContext to get file paths
     * @return the singleton instance of FileSystemManager
     */
    public static FileSystemManager getInstance(Context applicationContext) {
        if (sharedInstance == null) {
            sharedInstance = new FileSystemManager(applicationContext);
        }

        return sharedInstance;
    }

    /**
     * Creates all needed directories according to fileTypes on this device.
     */
    public void setupDirectories(Context applicationContext) {
        Helper.assertNotNull(applicationContext);

        // create all needed directories
        for (TransferFileType fileType : fileTypes) {
            // get path of directory
            File pathToDirectory = getPathOfDirectoryToFileType(applicationContext, fileType);
            if( pathToDirectory == null)
            {
                Log.w(TAG, "can't create directory for file type " + fileType.directoryName);
                continue;
            }

            // if directory does not exist already, create it
            if (!pathToDirectory.exists()) {
                boolean success = pathToDirectory.mkdirs();
                if (!success) Log.e(TAG,"Directory creation failed");
            }

            Helper.assertTrue(pathToDirectory.isDirectory());  // if this fails, a fault in the code has occurred
        }

        Log.i(TAG, "directory setup for file transfer finished");
    }

    /**
     * Returns the file type of the given fileTypeData or null if no file type can be found
     *
     * @param fileTypeData fileTypeData
     * @return the file type of the given fileTypeData or null if no file type can be found
     */
    private TransferFileType getFileTypeForFileTypeData(short fileTypeData) {
        for (TransferFileType fileType : fileTypes) {
            if (fileTypeData == fileType.data) {
                return fileType;
            }
        }

        // we did not find a file type for the given fileTypeData
        return null;
    }
    /**
     * Returns the path of the directory to the given fileType or null if the path can't be created
     *
     * @param fileType file type
     * @return path of the directory to the given fileType or null if the path can't be created
     */
    private static File getPathOfDirectoryToFileType(Context applicationContext, TransferFileType fileType) {
        // get the directory of the file type
        File dir;
        if(fileType.external) {

            dir = applicationContext.getExternalFilesDir(null);
        } else {
            dir = applicationContext.getFilesDir();
        }
        if(dir == null)
            return null;

        // create path from dir and file type
        String path =  dir.getAbsolutePath() + File.separator + fileType.directoryName;
        return new File(path);
    }

    /**
     * Returns the path of the given file or null if the file type has no directory or the path can't be created
     *
     * @param applicationContext need to calculate the path
     * @param fileName file name
     * @param fileType file type
     * @return the path of the given file or null if the path can't be created
     */
    public static File getPathOfFile(Context applicationContext, String fileName, TransferFileType fileType) {
        File pathToDirectory = getPathOfDirectoryToFileType(applicationContext, fileType);
        if (pathToDirectory == null) {
            return null;
        }
        String path =  pathToDirectory + File.separator + fileName + "." + fileType.extension;
        File file = new File(path);
        try {
            String basePath = pathToDirectory.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Returns true if a file with the given file type data and file name exists
     *
     * @param fileTypeData fileTypeData of the file
     * @param fileName fileName of the file
     * @return true if a file with the given file type data and file name exists
     */
    public boolean fileExists(short fileTypeData, String fileName) {
        Helper.assertTrue(fileTypeData >= 0 && fileTypeData <= 255);

        TransferFileType fileType = getFileTypeForFileTypeData(fileTypeData);
        if (fileType == null) {
            return false;
        }

        File file = getPathOfFile(appContext, fileName, fileType);
        if (file == null) {
            return false;
        }

        return file.exists();
    }

    /**
     * Returns a list of all FileAttributes in the directory of the given fileTypeData
     *
     * @param fileTypeData fileTypeData of the files
     * @return a list of all FileAttributes in the directory of the given fileTypeData
     */
    public List<FileAttribute> getFileAttributes(short fileTypeData) {
        Helper.assertTrue(fileTypeData >= 0 && fileTypeData <= 255);

        TransferFileType fileType = getFileTypeForFileTypeData(fileTypeData);
        if (fileType == null) {
            return null;
        }

        File directory = getPathOfDirectoryToFileType(appContext, fileType);
        if (directory == null) {
            return null;
        }

        // get all file names of files that are in the directory
        String[] arrNames = directory.list();
        Arrays.sort(arrNames, alphabeticalComparator);

        List<FileAttribute> fileAttributes = new ArrayList<>(arrNames.length);

        // get all additional file attributes of the corresponding files
        for (String fileName : arrNames) {
            fileName = removeExtension(fileName);

            File file = getPathOfFile(appContext, fileName, fileType);
            if (file == null) {
                continue;
            }

            long fileModifiedDate = file.lastModified() / 1000;  // returns milliseconds and need seconds

            long fileSize = file.length();

            FileAttribute fileAttribute = new FileAttribute(fileType, fileName, fileSize, fileModifiedDate);

            fileAttributes.add(fileAttribute);
        }

        return fileAttributes;
    }

    /**
     * Returns the byte array of the given file
     *
     * @param fileTypeData fileTypeData of the file
     * @param fileName fileName of the file
     * @return the byte array of the given file
     */
    public byte[] readFile(short fileTypeData, String fileName) {
        Helper.assertTrue(fileTypeData >= 0 && fileTypeData <= 255);

        TransferFileType fileType = getFileTypeForFileTypeData(fileTypeData);
        if (fileType == null) {
            return null;
        }

        File file = getPathOfFile(appContext, fileName, fileType);
        if (file == null) {
            return null;
        }

        try {
            if (fileType.extension.equals("lic")) {
                return decrypt(FileUtils.readFileToByteArray(file));
            }
            return FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            Log.e(TAG,"IO exception while reading: " + e.toString());
            return null;	// in case of any exception that can occur along the way
        }
    }

    /**
     * Writes the given byte array to the given file
     *
     * @param fileTypeData fileTypeData of the file
     * @param fileName fileName of the file
     * @param fileContent byte array that should be written to the given file
     * @return true if the file was written, false otherwise
     */
    public boolean writeFile(short fileTypeData, String fileName, byte[] fileContent) {
        Helper.assertTrue(fileTypeData >= 0 && fileTypeData <= 255);

        TransferFileType fileType = getFileTypeForFileTypeData(fileTypeData);
        if (fileType == null) {
            return false;
        }

        File file = getPathOfFile(appContext, fileName, fileType);
        if (file == null) {
            return false;
        }

        try {
            if (fileType.extension.equals("lic")) {
                FileUtils.writeByteArrayToFile(file, encrypt(fileContent));
            } else {
                FileUtils.writeByteArrayToFile(file, fileContent);
            }

            String[] filePaths = { file.getAbsolutePath() };
            String[] fileMimeType = { null };
            if (fileType.extension.equals("csv")) {
                fileMimeType[0] = "text/csv";
            }
            MediaScannerConnection.scanFile(appContext, filePaths, fileMimeType, null);
            return true;
        } catch (IOException e) {
            Log.e(TAG,"IO exception while writing: " + e.toString());
            return false;	// report failure
        }
    }

    /**
     * Deletes the given file
     *
     * @param fileTypeData fileTypeData of the file
     * @param fileName fileName of the file
     * @return true if the file was deleted or if the file does not exist
     */
    public boolean deleteFile(short fileTypeData, String fileName) {
        Helper.assertTrue(fileTypeData >= 0 && fileTypeData <= 255);

        TransferFileType fileType = getFileTypeForFileTypeData(fileTypeData);
        if (fileType == null) {
            return false;
        }

        File file = getPathOfFile(appContext, fileName, fileType);
        if (file == null) {
            return false;
        }

        // if the file to delete does not exist, the delete call is still successful
        if (!file.exists()) {
            return true;
        }

        // else, delete and return if successful
        return file.delete();
    }

    /**
     * Returns the fileName without extension
     * @param fileName where the extension should be removed
     * @return fileName without extension
     */
    private static String removeExtension(String fileName) {
        // remove directory
        int index = fileName.lastIndexOf(System.getProperty("file.separator"));
        if (index != -1) fileName = fileName.substring(index + 1);

        // remove extension
        index = fileName.lastIndexOf(".");
        if (index == -1) return fileName;
        return fileName.substring(0, index);
    }

    /**
     * Builds an AES key from the password, padded with "0" or truncated to 32 characters.
     */
    private static SecretKeySpec createKey(String password) {
        if (password == null)
            password = "";

        StringBuilder sb = new StringBuilder(32);
        sb.append(password);

        while (sb.length() < 32)
            sb.append("0");

        if (sb.length() > 32)
            sb.setLength(32);

        byte[] data = null;

        try {
            data = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        return new SecretKeySpec(data, "AES");
    }

    private static byte[] encrypt(byte[] data) {
        try {
            SecretKeySpec skeySpec = createKey(EncryptPassword);
            System.out.println(skeySpec);

            // Instantiate the cipher
            Cipher cipher = Cipher.getInstance(CipherMode);

            IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            data = cipher.doFinal(data);

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] decrypt(byte[] data) {
        try {
            SecretKeySpec skeySpec = createKey(EncryptPassword);

            Cipher cipher = Cipher.getInstance(CipherMode);

            IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            data = cipher.doFinal(data);

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
