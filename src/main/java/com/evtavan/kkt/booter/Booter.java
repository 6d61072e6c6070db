/*
 * Updates a local set of files from a remote base address and then launches a program. main reads
 * the local list and fetches the remote list from appBase. It turns both lists into path-to-hash
 * maps with convertPropertiesToProjectFileList and calls downloadFile for every path whose hash
 * differs. Only when none of those downloads fails is the remote list saved over the local one and
 * used; otherwise the run exits, unless the continue.if.update.fails system property is true.
 * Finally the cmdLine property runs as a child process that shares the console, and main waits for
 * it to finish.
 */
package com.evtavan.kkt.booter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Загрузчик. При каждом запуске проверяет обновления на удаленном репозитории.
 * Если обновления есть, скачивает новую версию файлов. После чего запускает основное приложение
 * Формат файла со списком обновлений (booter.properties) идентичен формату файла с настройками,
 * дополнительно должна быть настройка appBase - базовый путь для скачивания файлов и cmdLine - командная строка для запуска приложения
 */
@SuppressWarnings({"Convert2Diamond", "SameParameterValue"})
public class Booter {
    public static void main(String[] args) throws Exception {
        // The list path can be set with the booter.properties.path system property; otherwise it
        // is booter/booter.properties, relative to the working directory.
        String propertiesPath = System.getProperty("booter.properties.path");
        if (propertiesPath == null) {
            propertiesPath = "booter" + FileSystems.getDefault().getSeparator() + "booter.properties";
        }
        Properties currentProperties = loadCurrentProperties(propertiesPath);
        // A missing list only prints a message. With no appBase the remote address starts with
        // "null", which URL rejects, so the remote-unavailable branch below decides whether to go
        // on.
        if (currentProperties.isEmpty()) {
            System.out.println("Properties file not found");
        }
        Properties remoteProperties = new Properties();
        String appBase = currentProperties.getProperty("appBase");
        // appBase is used as a plain prefix for every address, so it needs its own trailing slash.
        String remotePropertiesFile = getRemotePropertiesFile(appBase + "booter.properties");
        if (remotePropertiesFile != null) {
            try (StringReader reader = new StringReader(remotePropertiesFile)) {
                remoteProperties.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Map<String, String> localFiles = convertPropertiesToProjectFileList(currentProperties);
            Map<String, String> remoteFiles = convertPropertiesToProjectFileList(remoteProperties);
            // A remote file is fetched when the local list has no entry for its path or has a
            // different hash; paths found only in the local list are left alone. anyMatch stops at
            // the first failed download, so later files are not tried, and updateSucceeded is true
            // only if no download failed.
            boolean updateSucceeded = !remoteFiles.entrySet().stream()
                    .filter(entry -> !entry.getValue().equals(localFiles.get(entry.getKey()))).
                            anyMatch(entry -> !downloadFile(appBase, entry.getKey(), entry.getValue()));
            if (updateSucceeded) {
                try {
                    // The raw remote text is saved rather than remoteProperties, so the local list
                    // becomes an exact copy and the next run finds nothing to download. If saving
                    // fails, the process exits with code 1.
                    Files.write(new File(propertiesPath).toPath(), remotePropertiesFile.getBytes(),
                            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
                currentProperties = remoteProperties;
            } else {
                // With continue.if.update.fails=true the old list, and with it the old cmdLine, is
                // used to launch.
                if (!"true".equals(System.getProperty("continue.if.update.fails"))) {
                    System.out.println("Update error. Please restart application");
                    System.exit(1);
                }
            }

        } else {
            if (!"true".equals(System.getProperty("continue.if.update.fails"))) {
                System.out.println("Unable to load update information. Check your internet connection");
                System.exit(1);
            }
        }
        try {
            // Each single space separates an argument, so no argument can contain a space. A
            // missing cmdLine causes a NullPointerException, which is caught and printed.
            String[] cmdLine = currentProperties.getProperty("cmdLine").split(" ");
            Process mainProcess = new ProcessBuilder(cmdLine).inheritIO().start();
            mainProcess.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Any failure, including a missing file, is printed and yields an empty Properties instead of
    // an exception.
    public static Properties loadCurrentProperties(String propertiesPath) {
        Properties properties = new Properties();

        try (FileInputStream stream = new FileInputStream(propertiesPath)) {
            properties.load(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    // Returns the whole response body with its lines joined by \n, or null on a non-200 status or
    // on any exception. The body is decoded with the platform default charset.
    private static String getRemotePropertiesFile(String address) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.out.println("Update file not found on address " + address);
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeConnection(connection);
        }
    }


    // Closes the connection's streams one after another; an exception while getting any of them
    // ends the method silently.
    private static void closeConnection(HttpURLConnection connection) {
        if (connection == null)
            return;
        try {
            closeQuietly(connection.getInputStream());
            closeQuietly(connection.getErrorStream());
            closeQuietly(connection.getOutputStream());
        } catch (Exception ignore) {
        }
    }

    private static void closeQuietly(AutoCloseable resource) {
        if (resource == null)
            return;
        try {
            resource.close();
        } catch (Exception ignore) {
        }
    }


    // Entries pair up by the middle of the key. For file1.hash and file1.path, key.substring(4, 10
    // - 5) gives the id 1 for both, because 4 skips "file" and 5 drops ".hash" or ".path". The
    // result maps each path to its hash, and Collectors.toMap throws if two ids share a path or an
    // id has no hash.
    private static Map<String, String> convertPropertiesToProjectFileList(Properties properties) {
        Map<String, ProjectFile> map = new HashMap<String, ProjectFile>();
        for (Map.Entry entry : properties.entrySet()) {
            String key = (String) entry.getKey();
            if (key.startsWith("file") && key.endsWith("hash")) {
                String fileId = key.substring(4, key.length() - 5);
                ProjectFile projectFile = map.get(fileId);
                if (projectFile == null) {
                    projectFile = new ProjectFile();
                    map.put(fileId, projectFile);
                }
                projectFile.hash = (String) entry.getValue();
                continue;
            }
            if (key.startsWith("file") && key.endsWith("path")) {
                String fileId = key.substring(4, key.length() - 5);
                ProjectFile projectFile = map.get(fileId);
                if (projectFile == null) {
                    projectFile = new ProjectFile();
                    map.put(fileId, projectFile);
                }
                projectFile.name = (String) entry.getValue();
            }
        }
        return map.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toMap(f -> f.name, f -> f.hash));
    }

    // Returns true only when appBase + path was fetched and its MD5 equals hash. The target file
    // is replaced only after that check passes.
    private static boolean downloadFile(String appBase, String path, String hash) {
        HttpURLConnection connection = null;
        try {
            System.out.print("Downloading file: " + path);
            Path basePath = new File("").getAbsoluteFile().toPath().normalize();
            Path targetPath = basePath.resolve(path).normalize();
            // The target must resolve inside the working directory and must not be that directory
            // itself, so a path such as ../x, or an empty path, is refused.
            if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
                System.out.println("..Error");
                return false;
            }
            URL url = new URL(appBase + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.out.println("..Error");
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Files.copy reads through this stream and updates the digest as it goes, so the hash
            // is ready when the copy ends without reading the file a second time.
            DigestInputStream stream = new DigestInputStream(connection.getInputStream(), digest);
            File newFile = targetPath.toFile();
            File parentDir = newFile.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
            // Writing to a .download sibling means a bad or partial download never overwrites the
            // current file. The sibling is deleted on a hash mismatch and moved over the target
            // only after the check passes.
            Path tempPath = targetPath.resolveSibling(newFile.getName() + ".download");
            Files.copy(stream, tempPath, StandardCopyOption.REPLACE_EXISTING);
            String realHash = getHexString(digest.digest());
            if (!realHash.equals(hash)) {
                Files.delete(tempPath);
                System.out.println("..Invalid hash. Expected:  " + hash + " received: " + realHash);
                return false;
            }
            Files.move(tempPath, newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("..Ok");
            return true;
        } catch (Exception e) {
            System.out.println("..Error");
            e.printStackTrace();
            return false;
        } finally {
            closeConnection(connection);
        }
    }

    // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two, with any leading
    // zero. For example, byte 0x0a gives 10 + 256 = 266, which is "10a", then "0a". The output is
    // lowercase, so hashes in the list must be lowercase too.
    private static String getHexString(byte[] mdbytes) {
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < mdbytes.length; i++) {
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }


    // Gathers the hash and path of one id while entries arrive in any order; either field stays
    // null until its key is seen.
    private static class ProjectFile {
        String hash;
        String name;

        /**
         * Two instances are equal when both hash and name match, with two nulls counting as equal;
         * hashCode combines the same two fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProjectFile that = (ProjectFile) o;
            if (hash != null ? !hash.equals(that.hash) : that.hash != null) return false;
            return name != null ? name.equals(that.name) : that.name == null;
        }

        @Override
        public int hashCode() {
            int result = hash != null ? hash.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }
    }

}
