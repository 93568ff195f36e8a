/*
 * Lets the user crop an image given by a URI extra and hands the result back by setting
 * cachedBitmap, then finishing with RESULT_OK and an Intent that carries no extras. The save
 * button stays hidden until the asynchronous image load completes, so a crop can only be saved
 * once the view has an image.
 */
package pt.galmelia.tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityCropPhoto extends MainActivity
{
    public CropImageView cropView;
    public Uri sourceUri;
    public Button saveButton;
    /**
     * Crop mode from the caller, 1 when absent; 2 selects a free-ratio rectangle, any other value
     * keeps the view's configured crop settings.
     */
    public int code;

    public void onSaveClick(View view)
    {
        // With RequestSizeOptions.NONE the crop keeps its own pixel size, so side can exceed 256;
        // e.g. a 1024x768 crop gives side 1024 and scale 4.0.
        Bitmap croppedBitmap = cropView.getCroppedImage(256, 256, CropImageView.RequestSizeOptions.NONE);

        // Escala de diminuicao efectuada à imagem
        int side = (croppedBitmap.getWidth() > croppedBitmap.getHeight() ? croppedBitmap.getWidth() : croppedBitmap.getHeight());

        final float scale = (float) side / 256;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Re-encoded to bytes because inSampleSize only takes effect while decoding; quality 100
        // keeps the re-encode loss low.
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] resizedByteArray = bos.toByteArray();

        BitmapFactory.Options options = new BitmapFactory.Options();

        // Maior potencia de 2 que nao excede a escala arredondada (0 for a scale that rounds to 0;
        // BitmapFactory treats an inSampleSize of 1 or less as no subsampling).
        int sampleSize = Integer.highestOneBit(Math.round(scale));

        // Continuing the example, round(4.0) is 4, so inSampleSize 4 decodes about 256x192; a
        // scale of 3.2 (side 819) rounds to 3, highestOneBit gives 2, leaving about 410 on the
        // long side.
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[16 * 1024];

        cachedBitmap = BitmapFactory.decodeByteArray(resizedByteArray, 0, resizedByteArray.length, options);

        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed()
    {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropphoto);

        sourceUri = Uri.parse(getIntent().getStringExtra("uri"));
        code = getIntent().getIntExtra("code", 1);

        cropView = this.findViewById(R.id.cropImageView);
        saveButton = this.findViewById(R.id.save);

        // Ocultar botao de gravar
        saveButton.setVisibility(View.GONE);

        // Com o codigo 2 o recorte e retangular e sem proporcao fixa
        if (code == 2)
        {
            cropView.setFixedAspectRatio(false);
            cropView.setCropShape(CropImageView.CropShape.RECTANGLE);
        }

        cropView.setImageUriAsync(sourceUri);

        cropView.setOnSetImageUriCompleteListener((view, uri, error) ->

                // Mostrar botao de gravar
                saveButton.setVisibility(View.VISIBLE));

        saveButton.setOnClickListener(this::onSaveClick);
    }
}
