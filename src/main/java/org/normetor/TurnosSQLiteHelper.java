package org.normetor;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//Clase utiliza para crear o actualizar la base de datos
public class TurnosSQLiteHelper extends SQLiteOpenHelper
{
    static String DB_PATH 			= "/data/data/org.normetor/databases/";
    private static String DB_NAME 			= "dbturnos.sqlite";
    private SQLiteDatabase myDataBase;
    private final Context myContext;

    /**
     * The nombre argument is not used. The helper always opens DB_NAME.
     */
    public TurnosSQLiteHelper(Context contexto, String nombre,SQLiteDatabase.CursorFactory factory, int version)
    {
        super(contexto, DB_NAME, factory, version);
        this.myContext = contexto;
        DB_PATH = contexto.getDatabasePath(DB_NAME).getParent() + "/";
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Left empty because the schema comes from the asset copied by createDataBase, not from
        // SQL run here.
        System.out.println("pasa oncreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva)
    {// actualización de la base de datos

        // Versions 0 through 3 all run the same steps. Each step is guarded by "if not exists" or
        // isFieldExist, so a database that already has part of this schema passes through without
        // errors.
        if (versionAnterior==0 || versionAnterior==1 || versionAnterior==2 || versionAnterior==3)
        {
            db.execSQL("create table if not exists notas (idnota INTEGER NOT NULL PRIMARY KEY autoincrement,"
                    + "fecha date NOT NULL,idturno integer ,norden integer NOT NULL,"
                    + "nota varchar(100) DEFAULT NULL,hora_cita integer DEFAULT NULL,"
                    + "min_cita integer DEFAULT NULL,aviso char(1),dias_antes integer,horas_antes integer,min_antes integer )");
            db.execSQL("create index if not exists i1notas ON notas (fecha ASC)");

            if (!FuncGeneBD.isFieldExist(db,"etiquetas","color"))
            {
                db.execSQL("ALTER TABLE etiquetas ADD COLUMN color char(6)");
                // Signals other code that existing labels still have no color value.
                DatosCompartidos.actualizarColores=true;
            }

            // A notas table that was just created above already has hora_cita, so this block only
            // runs for an older notas table.
            if (!FuncGeneBD.isFieldExist(db,"notas","hora_cita"))
            {
                db.execSQL("alter table notas add column hora_cita integer");
                db.execSQL("alter table notas add column min_cita integer");
                db.execSQL("alter table notas add column aviso char(1)");
                db.execSQL("alter table notas add column dias_antes integer");
                db.execSQL("alter table notas add column horas_antes integer");
                db.execSQL("alter table notas add column min_antes integer");
            }
        }
    }
    /////////////////////////////////////////////////////////
    //										      			//
    //	  Pre-load database a partir de dbturnos.sqlite     //
    //													  	//
    /////////////////////////////////////////////////////////
    public void createDataBase() throws IOException
    {
        //Si la base de datos no existe, copiamos nuestra base de datos propia a la carpeta DB_PATH
        if (!FuncGeneBD.FileExists(DB_PATH + DB_NAME))
        {
            // Opening and closing the database creates the empty file and its directory, so the
            // FileOutputStream below has a path to write to.
            this.getReadableDatabase().close();
            try
            {
                copyDataBase();
            }
            catch (IOException e)
            {
                // The IOException is rethrown as an Error, which is unchecked and is not caught by
                // handlers for Exception.
                throw new Error("Error copying database");
            }
        }
    }
    /**
     * Comprobador de la existencia de la BBDD
     */
    private boolean checkDataBase()
    {
        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }
    /**
     * Método para copiar la BBDD:
     * Copia nuestra base de datos desde la carpeta assets a la recién creada
     * base de datos vacía en la carpeta del sistema, desde ahí podemos acceder a ella.
     * Esto se hace con bytestream.
     */
    private void copyDataBase() throws IOException
    {
        //Abrimos el fichero de BBDD como entrada

        InputStream myInput = myContext.getAssets().open(DB_NAME);

        //Ruta a la BBDD vacía recién creada
        String outFileName = DB_PATH + DB_NAME;

        //Abrimos la BBDD como salida
        OutputStream myOutput = new FileOutputStream(outFileName);

        //Transferimos los bytes desde el fichero de entrada al de salida
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream. The loop also stops on a zero-length read.
        while ((length = myInput.read(buffer)) > 0)
        {
            myOutput.write(buffer, 0, length);
        }
		/*Cerramos los ficheros*/
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    //Abrimos la BBDD para que pueda ser consultada
    public boolean openDataBase() throws SQLException 
    {
        //Abre la base de datos
        myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        return myDataBase != null;
    }

    @Override
    public synchronized void close()
    {
        if (myDataBase != null) myDataBase.close();
        super.close();
    }
}
