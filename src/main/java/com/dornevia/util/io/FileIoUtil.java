package com.dornevia.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File checks and reads that the keystore handler uses on its keystore and CSR paths.
 */
public class FileIoUtil {

    private FileIoUtil(){
    }

    public static boolean hasFile(String _filePath){
        // False for a directory as well as for a missing path.
        return new File(_filePath).isFile();
    }

    public static boolean hasDirectory(String _directoryPath){
        return new File(_directoryPath).isDirectory();
    }

    // The whole text of the file, line breaks kept.
    public static String readDataFromFile(String _filePath) throws IOException {
        // Reads the whole file into memory. Bytes that are not valid UTF-8 become replacement
        // characters rather than an error.
        return new String(Files.readAllBytes(Paths.get(_filePath)), StandardCharsets.UTF_8);
    }
}
