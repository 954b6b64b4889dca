/*
 * Adds a closet item with an optional photo from the camera or the document picker, shown as a
 * preview before saving. imagePath holds whichever photo result arrived last: an absolute file
 * path for the camera or a content Uri string for a pick. It stays null when no photo was chosen,
 * and save stores it as given.
 */
package com.raldezo.ai;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Adds one closet item. A camera photo is kept in files/closet; a gallery pick is kept as its
 * content Uri with a persistable read grant.
 */
public class AddClosetItemActivity extends AppCompatActivity {
    /**
     * The request codes let onActivityResult tell a camera result from a picker result.
     */
    private static final int REQ_CAMERA = 30;
    private static final int REQ_PICK = 31;
    /**
     * cameraFile keeps the capture target between launching the camera and its result.
     */
    private ImageView preview; private File cameraFile; private String imagePath;
    @Override protected void onCreate(Bundle b){super.onCreate(b); setContentView(R.layout.activity_add_closet); preview=findViewById(R.id.closetPreview);
        findViewById(R.id.btnClosetCamera).setOnClickListener(v->camera());
        // The persistable flag is needed so takePersistableUriPermission can later keep read
        // access to the picked document.
        findViewById(R.id.btnClosetGallery).setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); startActivityForResult(i,REQ_PICK);});
        findViewById(R.id.btnSaveCloset).setOnClickListener(v->save());
    }
    private void camera(){
        // The empty target file is created before the camera starts. The camera writes through the
        // FileProvider Uri whose authority is the package name plus ".fileprovider".
        try{ File dir=new File(getFilesDir(),"closet"); if(!dir.exists()) dir.mkdirs(); cameraFile=File.createTempFile("closet_",".jpg",dir);
            Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE); i.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(this,getPackageName()+".fileprovider",cameraFile));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION); startActivityForResult(i,REQ_CAMERA);
        }catch(Exception e){Toast.makeText(this,"تعذر فتح الكاميرا",Toast.LENGTH_SHORT).show();}
    }
    /**
     * A cancelled or failed result leaves any earlier imagePath unchanged.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data); if(resultCode!=RESULT_OK) return;
        // The preview is decoded at a longer side of at least 600 pixels, not at full size.
        if(requestCode==REQ_CAMERA&&cameraFile!=null){imagePath=cameraFile.getAbsolutePath(); preview.setImageBitmap(ImageUtils.decodeThumbnail(imagePath,600));}
        else if(requestCode==REQ_PICK&&data!=null&&data.getData()!=null){Uri u=data.getData(); try{getContentResolver().takePersistableUriPermission(u,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){} imagePath=u.toString(); preview.setImageURI(u);}
    }
    /**
     * An empty name is refused; otherwise the item is stored, sync starts in the background and
     * the list shows it on return.
     */
    private void save(){String name=text(R.id.itemName); if(name.isEmpty()){Toast.makeText(this,"اكتبي اسم القطعة أولًا",Toast.LENGTH_SHORT).show(); return;}
        // Blank category, color, location and notes are stored as empty strings.
        new AppDb(this).addCloset(name,text(R.id.itemCategory),text(R.id.itemColor),text(R.id.itemLocation),text(R.id.itemNotes),imagePath);
        SyncManager.syncInBackground(this,null); finish();}
    private String text(int id){return ((EditText)findViewById(id)).getText().toString().trim();}
}
