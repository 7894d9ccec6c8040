/*
 * Launches the bundled program. It compares the APK versionCode with the number stored in
 * version.dat and prepares a PatinhoAcessivel folder under the app's internal files directory. On
 * a first run or after an upgrade it copies the raw data resource there as data.zip. It then reads
 * the raw program resource line by line and hands those lines in a Bundle to the Run activity.
 * Each setup step can clear success, and later steps run only while it is still true; the activity
 * finishes itself only once Run has been started.
 */
package com.evtetra.patinhoacessivel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;

import app.basic.runtime.TextFile;

import com.velritix.basiccore.Run;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AutoRun extends Activity
{
    /**
     * Static so showErrorDialog can read strings; it is set at the very start of onCreate, before
     * any dialog can be shown.
     */
    public static Resources resources;
    public static final String dataDirName = null;
    /**
     * Set when version.dat held an older number; it forces data.zip to be rewritten even if the
     * file already exists.
     */
    public boolean needsUpdate = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        resources = getResources();
        boolean launched = false;

        // Obter a versao atual do APK
        int apkVersion = 0;

        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo("com.evtetra.patinhoacessivel", 0);
            // If the package lookup throws, apkVersion stays 0.
            apkVersion = pi.versionCode;
        }
        catch (Exception ex) { }

        // Obter a versao atual instalada
        String versionFilePath = getVersionFilePath();
        int installedVersion = 0;

        if (TextFile.exists(versionFilePath))
        {
            TextFile versionFile = new TextFile();
            versionFile.open(versionFilePath, "r");
            String installedVersionStr = versionFile.readLine();
            versionFile.close();

            // A missing file or an unparsable line leaves installedVersion at 0, so any positive
            // versionCode counts as newer. Example: version.dat holds "3" and the APK reports 4,
            // so "4" is written and needsUpdate becomes true.
            try { installedVersion = Integer.parseInt(installedVersionStr); }
            catch (Exception ex) { }
        }

        // Se a versao instalada for anterior, registrar a nova versao
        // e marcar que o data.zip deve ser atualizado
        if (installedVersion < apkVersion)
        {
            // The new version is recorded before data.zip is written; a failed copy removes it
            // again, so the next start retries.
            TextFile versionFile = new TextFile();
            versionFile.open(getVersionFilePath(), "w");
            versionFile.write(Integer.toString(apkVersion));
            versionFile.close();
            needsUpdate = true;
        }

        // Resultado da preparacao dos diretorios e do data.zip
        boolean success = true;

        // Passar parametros de executavel
        Bundle executableBundle = new Bundle();

        // Criar diretorios necessarios
        String baseDir = this.getFilesDir().getAbsolutePath() + "/PatinhoAcessivel";
        boolean firstRun = false;

        try
        {
            // A missing base folder marks a first run, which triggers the data.zip copy even when
            // no upgrade was detected.
            if (!new File(baseDir).isDirectory()) firstRun = true;
        }
        catch (Exception ex) { firstRun = true; }

        if (success && ensureDirectory(baseDir))
        {
            executableBundle.putString("base_dir_name", "PatinhoAcessivel");

            // Se o nome do subdiretorio (data dir) foi informado, criar
            if (dataDirName != null)
            {
                baseDir += "/" + dataDirName;
                if (!ensureDirectory(baseDir)) success = false;
                else executableBundle.putString("data_dir_name", dataDirName);
            }

            // Extrair o data.zip na primeira execucao ou apos atualizacao
            if (success && (firstRun || needsUpdate))
            {
                // data.zip goes into the innermost directory that was created above.
                String zipFilePath = baseDir + "/data.zip";
                File zipFile = new File(zipFilePath);

                boolean result = false;

                // An existing data.zip is overwritten only after an update.
                if (!zipFile.exists() || needsUpdate) {
                    try (InputStream inputStream = resources.openRawResource(R.raw.data);
                         FileOutputStream fileOutputStream = new FileOutputStream(zipFile)) {
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at the end of the stream, which ends the loop; up to
                        // 1024 bytes are copied per pass.
                        while ((len = inputStream.read(buf)) > 0) {
                            fileOutputStream.write(buf, 0, len);
                        }
                        fileOutputStream.flush();
                        // sync asks the system to write the bytes out to the device before the
                        // copy is counted as done.
                        fileOutputStream.getFD().sync();
                        fileOutputStream.close();
                        inputStream.close();
                        result = true;
                    } catch (Exception e) {
                        result = false;
                        new File(getVersionFilePath()).delete();
                        showErrorDialog(R.string.error_copy_data);
                    }
                }

                if (!result) success = false;
                else executableBundle.putString("data_zip_name", "data.zip");
            }
        }
        else
        {
            success = false;
        }

        // Processar arquivos de programa
        if (success)
        {
            String[] icodeArray = null;

            try
            {
                ArrayList<String> lines = new ArrayList<String>();

                // Obter o programa a ser executado
                InputStream inputStream = getBaseContext().getResources().openRawResource(R.raw.program);
                // 8192-character buffer; each line of the resource becomes one entry of icode, in
                // order.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);

                String line;
                while ((line = reader.readLine()) != null)
                {
                    lines.add(line);
                }

                inputStream.close();

                // An empty program resource leaves icodeArray null, so nothing is launched.
                if (lines.size() >= 1)
                {
                    icodeArray = lines.toArray(new String[lines.size()]);
                }
            }
            catch (Exception ex) { }

            if (icodeArray != null)
            {
                // Executar programa
                executableBundle.putStringArray("icode", icodeArray);
                executableBundle.putBoolean("confirm_exit", false);
                executableBundle.putBoolean("use_internal_storage", true);

                // Preparar a execucao
                Run.prepareLaunch();

                Intent intent = new Intent(this, Run.class);
                intent.putExtra("com.velritix.basic.EXECUTABLE", executableBundle);
                startActivity(intent);
                launched = true;
            }
        }

        // Terminar somente se o programa foi executado
        if (!launched)
        {
            // Returning without finish keeps the activity alive, so an error dialog shown earlier
            // stays on screen until its OK button finishes the activity.
            return;
        }

        finish();

    }

    public final String getVersionFilePath()
    {
        // version.dat sits in the files directory itself, beside the PatinhoAcessivel folder
        // rather than inside it, so the folder's presence and the recorded version are checked
        // separately.
        return this.getFilesDir().getAbsolutePath() + "/version.dat";
    }


    // Mostrar dialogo de erro e finalizar aplicacao
    public final void showErrorDialog(int messageId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so the back key cannot dismiss it; only OK closes the dialog and
        // finishes the activity.
        builder.setCancelable(false);

        builder.setTitle(resources.getString(R.string.storage_problem));
        builder.setMessage(resources.getString(messageId));

        builder.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                AutoRun.this.finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // Garantir que um diretorio existe (cria se necessario)
    public final boolean ensureDirectory(String dirName)
    {
        boolean success = true;

        try
        {
            File dirObj = new File(dirName);

            // A path that is already a directory returns true untouched.
            if (!dirObj.isDirectory())
            {
                // mkdir creates only the last path element, so the parent must already exist; for
                // baseDir that parent is the files directory.
                if (!dirObj.mkdir())
                {
                    // The dialog is shown and false is returned; the caller then skips the rest of
                    // setup.
                    showErrorDialog(R.string.error_create_directory);
                    success = false;
                }
            }
        }
        catch(Exception ex)
        {
            showErrorDialog(R.string.error_create_directory);
            success = false;
        }

        return success;
    }
}
