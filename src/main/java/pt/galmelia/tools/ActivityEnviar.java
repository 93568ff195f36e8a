/*
 * Collects up to two camera photos and passes them on to ActivityEnviar2. Each photo button checks
 * the camera permission and requests it with code 1 or 2 when missing; onRequestPermissionsResult
 * turns a grant into takePhoto with that code plus one, the same code the button uses when
 * permission is already held. takePhoto points the camera at a new file whose path createImageFile
 * leaves in photoPath, and onActivityResult reads that path back, scales and orients the image,
 * stores it in photo1 or photo2 by request code and shows a thumbnail on the matching button.
 */
package pt.galmelia.tools;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityEnviar extends MainActivity
{
    /**
     * Path of the newest capture file; both photo slots share it, so on return only the file from
     * the latest takePhoto is read.
     */
    public String photoPath;
    /**
     * Stay null until a capture succeeds; proceeding needs at least one of them.
     */
    public Bitmap photo1, photo2;
    public Button backButton, infoButton, takePhotoButton, takePhoto2Button, proceedButton;

    /**
     * requestCode 2 fills the first photo and 3 the second. Nothing happens when no camera app
     * resolves the intent or the file can't be created.
     */
    public void takePhoto(int requestCode)
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;

            try
            {
                photoFile = createImageFile();

            } catch (IOException ex)
            {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                // The camera app gets a content URI rather than a file path; the authority must
                // match a FileProvider declared for this package, otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "pt.galmelia" + ".fileprovider", photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, requestCode);
            }
        }
    }

    public void onInfoClick(View view)
    {
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Button okButton = dialogView.findViewById(R.id.ok);
        TextView text = dialogView.findViewById(R.id.text);

        text.setText(getString(R.string.enviartext));
        okButton.setText(getString(R.string.agree));

        // Parametros do dialogo com a vista personalizada
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        okButton.setOnClickListener(view1 -> dialog.cancel());

        dialog.show();
    }

    public void onBackClick(View view)
    {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onBackPressed()
    {
        ActivityCompat.finishAfterTransition(this);
    }

    /** Create a File for saving an image */
    public File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds its own random digits between prefix and suffix, so two shots within
        // the same second still get distinct files in the app's external pictures directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Guardar o caminho do ficheiro
        photoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            // Ficheiro temporario usado para obter a foto
            File output = new File(photoPath);

            // Bitmap com a imagem obtida
            Bitmap original = null;

            try
            {
                // Reads the full image the camera wrote to photoPath; on IOException original
                // stays null and the capture is dropped.
                original = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(output));

            } catch (IOException ex)
            {
                ex.printStackTrace();
            }

            // Se foi possivel obter a imagem
            if (original != null)
            {
                switch (requestCode)
                {
                    // Primeira foto
                    case 2:
                        try
                        {
                            // The image is scaled with 1024 as the size argument and passed with
                            // photoPath to correctOrientation; extractThumbnail then scales and
                            // center-crops a 200x200 preview drawn above the button text.
                            photo1 = correctOrientation(photoPath, scaleBitmap(original, 1024.0f, false));
                            BitmapDrawable dr = new BitmapDrawable(this.getResources(), ThumbnailUtils.extractThumbnail(photo1, 200, 200));

                            takePhotoButton.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);

                        } catch (IOException ex)
                        {
                            ex.printStackTrace();
                        }
                        break;

                    // Segunda foto
                    case 3:
                        try
                        {
                            photo2 = correctOrientation(photoPath, scaleBitmap(original, 1024.0f, false));
                            BitmapDrawable dr = new BitmapDrawable(this.getResources(), ThumbnailUtils.extractThumbnail(photo2, 200, 200));

                            takePhoto2Button.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);

                        } catch (IOException ex)
                        {
                            ex.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enviar);

        // ADJUST_PAN shifts the window instead of resizing it when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        backButton = this.findViewById(R.id.back);
        infoButton = this.findViewById(R.id.info);
        takePhotoButton = this.findViewById(R.id.takephoto);
        takePhoto2Button = this.findViewById(R.id.takephoto2);
        proceedButton = this.findViewById(R.id.proceed);

        infoButton.setOnClickListener(this::onInfoClick);
        backButton.setOnClickListener(this::onBackClick);

        takePhotoButton.setOnClickListener(view ->
        {
            // Se nao tiver permissao para utilizar a camara
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                // Each button asks with its own request code (1 or 2), so the answer takes the
                // photo for that button.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 1);
            }

            // Se tiver permissao para utilizar a camara
            else
            {
                takePhoto(2);
            }
        });

        takePhoto2Button.setOnClickListener(view ->
        {
            // Se nao tiver permissao para utilizar a camara
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 2);
            }

            // Se tiver permissao para utilizar a camara
            else
            {
                takePhoto(3);
            }
        });

        proceedButton.setOnClickListener(view ->
        {
            if (photo1 == null && photo2 == null)
            {
                Toast.makeText(this, getString(R.string.selectonepicture), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Both photos travel through static fields, and one may be null when only one
                // button was used.
                ActivityEnviar2.firstPhoto = photo1;
                ActivityEnviar2.secondPhoto = photo2;
                startActivity(new Intent(this, ActivityEnviar2.class));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Verificacao de autorizacao
        if ((requestCode == 1 || requestCode == 2) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // Maps the permission code to the photo code, e.g. code 2 from the second button
            // becomes takePhoto(3). Only the first result is checked since a single permission is
            // asked for; a denial does nothing, so the user has to tap again.
            takePhoto(requestCode + 1);
        }
    }
}
