package org.tormeto;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Clase para gestionar backups en Dropbox con Java
 * Requiere: com.dropbox.core.v2.DbxClientV2
 */
public class DropboxBackupManager {
    private final DbxClientV2 dbxClient;

    /**
     * Constructor con token de acceso
     * @param accessToken Token de acceso obtenido de tu app de Dropbox
     */
    public DropboxBackupManager(String accessToken) {
        this(accessToken, "MyBackupApp/1.0");
    }

    /**
     * Constructor con token y user agent personalizado
     * @param accessToken Token de acceso
     * @param userAgent Identificador de tu aplicación
     */
    public DropboxBackupManager(String accessToken, String userAgent) {
        // The client retries failed requests up to 3 times before an error reaches the callers
        // below.
        DbxRequestConfig config = DbxRequestConfig.newBuilder(userAgent)
                .withAutoRetryEnabled(3)
                .build();

        this.dbxClient = new DbxClientV2(config, accessToken);
    }

    /**
     * Sube un archivo local a Dropbox
     *
     * @param localFilePath Ruta completa del archivo local
     * @param dropboxPath   Ruta destino en Dropbox (debe empezar con /)
     *                      Ejemplo: "/backups/archivo.txt"
     * @return true si la subida fue exitosa, false en caso de error
     */
    public boolean uploadFile(String localFilePath, String dropboxPath) {
        File localFile = new File(localFilePath);

        // Validaciones
        if (!localFile.exists()) {
            System.err.println("El archivo no existe: " + localFilePath);
            return false;
        }
        if (!localFile.isFile()) {
            System.err.println("La ruta no es un archivo válido: " + localFilePath);
            return false;
        }

        // try-with-resources closes the stream on every path, including failed uploads.
        try (InputStream inputStream = new FileInputStream(localFile)) {

            // Subir el archivo
            FileMetadata metadata = dbxClient.files()
                    .uploadBuilder(dropboxPath)
                    .withMode(WriteMode.OVERWRITE) // Sobrescribe si existe
                    .uploadAndFinish(inputStream);

            System.out.println("✅ Archivo subido exitosamente a Dropbox:");
            System.out.println("   Nombre: " + metadata.getName());
            System.out.println("   Tamaño: " + metadata.getSize() + " bytes");
            System.out.println("   Ruta: " + metadata.getPathDisplay());

            return true;

        } catch (DbxException e) {
            System.err.println("❌ Error de Dropbox: " + e.getMessage());
            e.printStackTrace();
            return false;

        } catch (IOException e) {
            System.err.println("❌ Error de lectura del archivo: " + e.getMessage());
            e.printStackTrace();
            return false;

        } catch (Exception e) {
            System.err.println("❌ Error inesperado: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hace backup de un archivo a una carpeta en Dropbox
     *
     * @param localFilePath Archivo a respaldar
     * @param dropboxFolder Carpeta destino en Dropbox (debe empezar con /)
     *                      Ejemplo: "/backups"
     * @return true si la subida fue exitosa
     */
    public boolean backupFileWithTimestamp(String localFilePath, String dropboxFolder) {
        File localFile = new File(localFilePath);

        if (!localFile.exists()) {
            System.err.println("El archivo no existe: " + localFilePath);
            return false;
        }

        // Generar nombre con timestamp
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = localFile.getName();

        // dotIndex > 0 leaves a leading-dot name such as ".config" whole, with no extension.
        // "datos.db" becomes "datos_yyyyMMdd_HHmmss.db".
        int dotIndex = fileName.lastIndexOf('.');
        String nameWithoutExt = (dotIndex > 0) ? fileName.substring(0, dotIndex) : fileName;
        String extension = (dotIndex > 0) ? fileName.substring(dotIndex) : "";

        String backupFileName = String.format("%s_%s%s", nameWithoutExt, timestamp, extension);
        // The folder is joined with a single "/", so it is expected without a trailing slash.
        String dropboxPath = String.format("%s/%s", dropboxFolder, backupFileName);

        System.out.println("Subiendo backup a: " + dropboxPath);
        // The check above only tests existence; uploadFile also rejects directories.
        return uploadFile(localFilePath, dropboxPath);
    }

    /**
     * Verifica si un archivo existe en Dropbox
     *
     * @param dropboxPath Ruta del archivo en Dropbox
     * @return true si el archivo existe
     */
    public boolean fileExistsInDropbox(String dropboxPath) {
        // Any DbxException, not only a missing path, is reported here as not existing.
        try {
            dbxClient.files().getMetadata(dropboxPath);
            return true;
        } catch (DbxException e) {
            return false;
        }
    }

    /**
     * Obtiene información de un archivo en Dropbox
     *
     * @param dropboxPath Ruta del archivo en Dropbox
     * @return FileMetadata con información del archivo, o null si no existe
     */
    public FileMetadata getFileInfo(String dropboxPath) {
        try {
            // getMetadata may return folder or deleted-entry metadata as well, which is no file.
            Metadata metadata = dbxClient.files().getMetadata(dropboxPath);
            return metadata instanceof FileMetadata ? (FileMetadata) metadata : null;
        } catch (DbxException e) {
            System.err.println("Error al obtener información: " + e.getMessage());
            return null;
        }
    }

    /**
     * Elimina un archivo de Dropbox
     *
     * @param dropboxPath Ruta del archivo a eliminar
     * @return true si se eliminó correctamente
     */
    public boolean deleteFile(String dropboxPath) {
        try {
            dbxClient.files().deleteV2(dropboxPath);
            System.out.println("Archivo eliminado: " + dropboxPath);
            return true;
        } catch (DbxException e) {
            System.err.println("Error al eliminar archivo: " + e.getMessage());
            return false;
        }
    }
}
