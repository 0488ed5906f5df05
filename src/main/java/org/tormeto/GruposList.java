/*
 * Shows the signed-in user's groups from Firebase Realtime Database and lets them open a group,
 * edit one, create a new one or go to the send-request screen. onCreate stops early for an expired
 * free build. Otherwise, with a current user, it syncs the messaging token and then either lists
 * groups at once or first goes through Google Play Billing (connect, fetch the subscription's
 * details, check existing subscriptions, buy if none). A group is recorded twice, under
 * grupos/<name>/<uid> and users/<uid>/grupos/<name>, and creation writes them in that order.
 * al_grupos is shared by the adapter, the click handlers and every Firebase callback, and each
 * reload clears it first.
 */
package org.tormeto;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GruposList extends AppCompatActivity
{
    /**
     * Built in onCreate only when a user is signed in. Group creation shows it, and the listing
     * and creation callbacks dismiss it on both success and error.
     */
    ProgressDialog progressDialog;
    private ListView lv_grupos;

    private FirebaseAuth mAuth;

    /**
     * Handed by reference to the adapter's constructor, so adding or clearing entries and then
     * calling notifyDataSetChanged redraws the list. A ListView position indexes straight into
     * this list.
     */
    private ArrayList<String> al_grupos = new ArrayList<String>();
    private AdaptadorListaGrupos adaptadorlistagrupos;

    FirebaseDatabase firedatabase;

    FirebaseUser firebaseUser;

    private String base64encodingkeypro = "2a5ed9f0008210768afc7b6c8601e94f747b2676ac76cca38aa6afdd637064c07076dcbaf344a35cc266ba6042db7bc4fe296d5b1a5fb84af0b8c9ae465426cbef3c381bac4dbc4a674be3d9c08c3cc208320e13b3130c0240eb4bef13cc5dd5381797fb04e81e03bede6ec928bfcd07e374b4d7da7135bb7d188354a01661ed8e2727493db6df055ee3e264fc54d286b5db11b1721ad23ef395649b9a2ff83ead749cab9022aafa87289196f0df7205a81882cfea2eb22e29140769bc015e8fbb96b429c10c4365453677627b3c4ef0a076046f876e29f82e5f660200e716ff436878365caee7aea600a4be2f9e8293f463a61689bdcb44bbacf312da756efcd31f0ceeb6817c5b3c1892f7a40b16c8eabd9b064686c59768ad33af490146e82b4722365d758ae93aff1058565b7b7f99344e1507f1f3a63305f2a65ddf5a1d609076c791e77d99112abb93cf9b26f9e0f2f6cf3c17b4288c3bc97d61794f39d328d6cb1bc970dbc9d5c41624ad587c9dfe360668acd3b8251b658d87f848d25f84c215792daf92381eb7266a1b8b54";

    private String LICENSE_KEY = "2a5ed9f0008210768afc7b6c8601e94f747b2676ac76cca38aa6afdd637064c07076dcbaf344a35cc266ba6042db7bc4fe296d5b1a5fb84af0b8c9ae465426cbef3c381bac4dbc4a674be3d9c08c3cc208320e13b3130c0240eb4bef13cc5dd5381797fb04e81e03bede6ec928bfcd07e374b4d7da7135bb7d188354a01661ed8e2727493db6df055ee3e264fc54d286b5db11b1721ad23ef395649b9a2ff83ead749cab9022aafa87289196f0df7205a81882cfea2eb22e29140769bc015e8fbb96b429c10c4365453677627b3c4ef0a076046f876e29f82e5f660200e716ff436878365caee7aea600a4be2f9e8293f463a61689bdcb44bbacf312da756efcd31f0ceeb6817c5b3c1892f7a40b16c8eabd9b064686c59768ad33af490146e82b4722365d758ae93aff1058565b7b7f99344e1507f1f3a63305f2a65ddf5a1d609076c791e77d99112abb93cf9b26f9e0f2f6cf3c17b4288c3bc97d61794f39d328d6cb1bc970dbc9d5c41624ad587c9dfe360668acd3b8251b658d87f848d25f84c215792daf92381eb7266a1b8b54";

    /**
     * The one product id put in the SKU query in InicializacionAppPurchases; it is fetched as a
     * subscription (SkuType.SUBS).
     */
    private static final String SUBSCRIPTION_ID = "groups_subs2";

    private static final String PRODUCT_ID = "groups_subs2";

    // SKU for our subscription
    static final String SKU_SUBSCRIPTION_MONTH = "groups_subs2";


    /**
     * Log tag for the token, billing and result messages below.
     */
    static final String TAG = "org.tormeto";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;


    // Debug tag, for logging
    private static final String LOG_TAG = "iabv3";

    /**
     * Created only on the paid-package path through InicializacionAppPurchases, so it stays null
     * when groups are listed directly.
     */
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gruposlist);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // For the free package once it has expired, this shows the download message and ends the
        // activity. The return keeps the list, buttons and Firebase reads from being set up at
        // all.
        if (getPackageName().equals(DatosCompartidos.nombrePaqueteFree) && DatosCompartidos.expirado)
        {
            FuncGeneBD.ponerMensajeYTerminar(this, getString(R.string.main_msg_download));
            return;
        }

        // Everything below needs a current Firebase user. Without one the layout is shown, but no
        // adapter, dialog or button handler is attached.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if(firebaseUser != null)
        {
            DatosCompartidos.BorraTurnoAntiguoEnFirebase();

            // Runs alongside the group loading rather than before it; its database read is
            // asynchronous and nothing here waits for it.
            CompruebaToken();

            lv_grupos = (ListView) findViewById(R.id.Lv_Grupos);
            lv_grupos.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            this.adaptadorlistagrupos = new AdaptadorListaGrupos(this);
            lv_grupos.setAdapter(adaptadorlistagrupos);

            // Opens the group at the tapped row, passing its name from al_grupos as the
            // "nombreGrupo" extra.
            lv_grupos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Intent t_intent = new Intent(GruposList.this, GruposVisuPlanilla.class);
                    t_intent.putExtra("nombreGrupo",al_grupos.get(position));
                    GruposList.this.startActivity(t_intent);
                }
            });


            // Created before any call to listarGrupos, because the listing callbacks dismiss it.
            // It is only shown later, during group creation.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.main_cargando));
            progressDialog.setCancelable(true);

            // Chooses how the list gets loaded. With testsuscripcion set, or on the free package,
            // groups load at once. Otherwise billing decides: for example, a paid install with no
            // active subscription launches the purchase flow and loads groups only after the
            // purchase succeeds.
            if (!DatosCompartidos.testsuscripcion)
            {
                if (getPackageName().equals(DatosCompartidos.nombrePaqueteFree))
                {
                    listarGrupos();
                }
                else
                {
                    InicializacionAppPurchases();
                }
            }
            else
            {
                listarGrupos();
            }

            // Opens the create-group dialog; see crearDisplayAddGroup.
            Button t_boton = (Button) findViewById(R.id.b_addgroup);
            t_boton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    GruposList.this.crearDisplayAddGroup();
                }
            });

            // Starts GruposSendRequest with no extras.
            t_boton = (Button) findViewById(R.id.b_sendrequest);
            t_boton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {

                    Intent t_intent = new Intent(GruposList.this, GruposSendRequest.class);
                    GruposList.this.startActivity(t_intent);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a return from GruposModificaGrupo (request code ACT_MODIFICAGRUPO) is acted on, by
        // reloading the list because the group may have changed. Any other request code skips both
        // the super call and the reload.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (requestCode == DatosCompartidos.ACT_MODIFICAGRUPO) {
            super.onActivityResult(requestCode, resultCode, data);
            listarGrupos();
        }
    }

    public void onNewIntent(Intent intent)
    {
        // Reloads the groups whenever the running activity is handed a new intent.
        super.onNewIntent(intent);
        listarGrupos();
    }

    @Override
    public void onBackPressed()
    {
        // Returns RESULT_CANCELED with an empty intent to the caller. The toolbar's home button
        // also comes here.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    private void CompruebaToken()
    {
        // A one-element array so the lambdas below can read the stored token, which the database
        // callback sets after they are declared.
        final String[] token = new String[1];
        final DatabaseReference referencetoken = FirebaseDatabase.getInstance().getReference()
                .child("users").child(firebaseUser.getUid()).child("token");

        // Reads users/<uid>/token once. When nothing is stored there, nothing is written, so this
        // only ever updates an existing token and never creates one.
        referencetoken.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                if (dataSnapshot.exists())
                {
                    token[0] = (String) dataSnapshot.getValue();

                    // Asks Firebase Messaging for the current device token. The success listener
                    // and the complete listener each compare it with the stored value and write it
                    // when it differs, so a changed token is set from both with the same value.
                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(newToken -> {
                        if (!TextUtils.isEmpty(newToken)) {
                            if (!token[0].equals(newToken)) referencetoken.setValue(newToken);  //Update token
                        } else Log.w(TAG, "token should not be null...");
                    }).addOnFailureListener(e -> {
                    }).addOnCanceledListener(()-> {
                    }).addOnCompleteListener(task -> {
                        if (task.isSuccessful() && !token[0].equals(task.getResult())) referencetoken.setValue(task.getResult());  //Update token
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                // Errors are only printed; the token stays as it was.
                System.out.println(databaseError.toException()); // never ignore errors
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    //----------------------------------------------------------------------------------
    ////////////////////////////PROCEDIMIENTOS////////////////////////////////////////////
    /////////////PROGRAMAS RELACIONADOS CON LA BASE DE DATOS EN FB/////////////////////////

    //_________________________________________________________________________
    //CARGA DE LA LISTA DE GRUPOS DEL USUARIO
    //_________________________________________________________________________
    private void listarGrupos()
    {
        // Loads the groups by clearing the list and redrawing first, so old names vanish while the
        // read is pending. It then reads users/<uid>/grupos once.
        al_grupos.clear();
        adaptadorlistagrupos.notifyDataSetChanged();
        DatabaseReference referencelisgrupos = FirebaseDatabase.getInstance().getReference()
                .child("users").child(firebaseUser.getUid()).child("grupos");

        referencelisgrupos.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // A missing node yields a null value, which leaves the list empty without error.
                if (dataSnapshot.getValue() != null)
                {
                    // The node is a map from group name to a value; only the keys are used. For
                    // example, {"Work":1,"Family":1} gives two rows, in the map's iteration order
                    // rather than sorted.
                    HashMap hasmapgrupos = (HashMap) dataSnapshot.getValue();

                    Set<String> valores = hasmapgrupos.keySet();
                    for (String temp: valores)
                    {
                        al_grupos.add(temp);
                    }
                    // The dialog is dismissed here even when this load was not started from group
                    // creation.
                    progressDialog.dismiss();
                    adaptadorlistagrupos.notifyDataSetChanged();
                }
                else
                {
                    progressDialog.dismiss();
                    adaptadorlistagrupos.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                // On a failed read the list stays cleared and the error is only printed.
                System.out.println(databaseError.toException()); // never ignore errors
                progressDialog.dismiss();
            }
        });
    }

    //_________________________________________________________________________
    // DISPLAY PARA AÑADIR UN GRUPO NUEVO
    //_________________________________________________________________________
    public void crearDisplayAddGroup()
    {
        // Builds a dialog without a title bar holding a single name field. Accept validates the
        // name, checks it is free and hands it to CreaGrupoYasignaAdm; Cancel just closes the
        // dialog.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.anyadegrupo);
        dialog.setCancelable(true);
        final EditText et_grupo = (EditText) dialog.findViewById(R.id.Et_grupo);

        Button boton = (Button) dialog.findViewById(R.id.ButtonAceptar);
        boton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // A database key cannot hold . # $ [ ] or /.
                if (et_grupo.getText().toString().trim().equals("") || et_grupo.getText().toString().contains("\"") || et_grupo.getText().toString().matches("(?s).*[.#$\\[\\]/].*"))
                {
                    FuncGeneBD.ponerMensaje(GruposList.this, getString(R.string.gruposlist_nombregruponovacio));
                    return;
                }

                progressDialog.show();

                // The saved name is trimmed, so "  Team A " is stored as "Team A". The character
                // checks above ran on the untrimmed text.
                final String nombreGrupo = et_grupo.getText().toString().trim();
                // Group names are checked under the global grupos node, so a name another user
                // already took counts as taken.
                DatabaseReference referencegrupos = FirebaseDatabase.getInstance().getReference()
                        .child("grupos").child(nombreGrupo);
                referencegrupos.addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        if (dataSnapshot.getValue() == null)
                        {
                            // Passes the dialog along so it is closed only after both writes
                            // succeed.
                            CreaGrupoYasignaAdm(nombreGrupo, dialog);
                        }
                        else
                        {
                            // The dialog stays open after this message, letting the user pick
                            // another name.
                            progressDialog.dismiss();
                            FuncGeneBD.ponerMensaje(GruposList.this, getString(R.string.gruposlist_grupoyaexiste));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        System.out.println(databaseError.toException()); // never ignore errors
                        progressDialog.dismiss();
                    }
                });
            }
        });

        Button botonCancelar = (Button) dialog.findViewById(R.id.ButtonCancelar);
        botonCancelar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Writes the group in two steps: the second write starts only after the first succeeds. If the
     * second fails, the entry from the first stays in place.
     */
    private void CreaGrupoYasignaAdm(String pnombre, Dialog pdialog)
    {
        final String nombregrupo = pnombre;
        final Dialog dialog = pdialog;
        DatabaseReference referencegrupos = FirebaseDatabase.getInstance().getReference()
                .child("grupos");

        HashMap<String, Object> hasmapgrupos = new HashMap<>();
        // The slash-joined key makes updateChildren set only grupos/<name>/<uid> to 1, leaving
        // other members of an existing group untouched.
        hasmapgrupos.put(nombregrupo + "/" + firebaseUser.getUid(), new Long(1));
        referencegrupos.updateChildren(hasmapgrupos, new DatabaseReference.CompletionListener()
            {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference ref)
                {
                    // On failure nothing reaches the user's own list, and the create dialog stays
                    // open.
                    if (error != null)
                    {
                        System.out.println("Data could not be saved " + error.getMessage());
                        progressDialog.dismiss();
                        FuncGeneBD.ponerMensaje(GruposList.this, getString(R.string.gruposlist_errorcreargrupo));
                        return;
                    }
                    else
                    {
                        DatabaseReference referenceusergrupo = FirebaseDatabase.getInstance().getReference()
                                .child("users").child(firebaseUser.getUid()).child("grupos");
                        HashMap<String, Object> hasmapgrupos = new HashMap<>();
                        // Mirrors the membership under users/<uid>/grupos, the node that
                        // listarGrupos reads.
                        hasmapgrupos.put(nombregrupo, new Long(1));

                        referenceusergrupo.updateChildren(hasmapgrupos, new DatabaseReference.CompletionListener()
                            {
                                @Override
                                public void onComplete(DatabaseError error, DatabaseReference ref)
                                {
                                    if (error == null)
                                    {
                                        progressDialog.dismiss();
                                        //ENVIAR LA PLANILLA DEL USUARIO
                                        DatosCompartidos.EnviaTodoElTurnoFirebaseBorrando(GruposList.this, true);

                                        FuncGeneBD.ponerMensaje(GruposList.this, getString(R.string.gruposlist_grupocreadoexito));
                                        dialog.cancel();
                                        // Appends the new name in place instead of re-reading the
                                        // node, so the new group appears at the end of the list.
                                        al_grupos.add(nombregrupo);
                                        adaptadorlistagrupos.notifyDataSetChanged();
                                    }
                                    else
                                    {
                                        System.out.println("Data could not be saved " + error.getMessage());
                                        progressDialog.dismiss();
                                        FuncGeneBD.ponerMensaje(GruposList.this, getString(R.string.gruposlist_errorcreargrupo));
                                    }
                                }
                            });
                    }
                }
            });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_grupolist, menu);
        // Inflates menu_grupolist into the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Goes through onBackPressed, so the caller gets RESULT_CANCELED.
            this.onBackPressed();
            return true;
        }

        if (id == R.id.MnuForzar)
        {
            // Acts only while activoGrupos is set; otherwise the item does nothing.
            if (DatosCompartidos.activoGrupos)
            {
                DatosCompartidos.EnviaTodoElTurnoFirebaseBorrando(this, true);
            }
        }

        if (id == R.id.MnuModDatosUsuario)
        {
            Intent t_intent = new Intent(this, GruposNewAccount.class);
            // Opens GruposNewAccount with operacion set to "M".
            t_intent.putExtra("operacion", "M");
            this.startActivity(t_intent);
        }

        if (id == R.id.MnuCloseSession)
        {
            // Signs out of Firebase and closes this screen.
            mAuth = FirebaseAuth.getInstance();
            mAuth.signOut();
            finish();
        }

        // The custom items above do not return true, so every item also reaches the superclass
        // handler.
        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------
    ////////////////////////////SUSCRIPCIONES////////////////////////////////////////////
    //----------------------------------------------------------------------------------

    private void InicializacionAppPurchases()
    {
        // Builds the billing client and connects. Purchase results arrive in the listener below,
        // whether from the flow launched here or from elsewhere. An OK result with purchases
        // reloads the groups; a user cancel or any other response code closes the activity, so
        // declining the subscription leaves this screen.
        billingClient = BillingClient
                .newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                        {
                            listarGrupos();
                            for (final Purchase purchase : purchases)
                            {
                            }
                        }
                        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
                        {
                            // Handle an error caused by a user cancelling the purchase flow.
                            finish();
                        }
                        else
                        {
                            finish();
                            // Handle any other error codes.
                        }
                    }
                }).enablePendingPurchases().build();

        // Setup failures and disconnects are not handled, so on either of them the group list is
        // never loaded.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    List<String> skuList = new ArrayList<> ();
                    // Requests details for the single subscription id only. The flow below needs
                    // those details to launch a purchase.
                    skuList.add(SUBSCRIPTION_ID);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    // An empty or null details list ends the sequence silently,
                                    // with no groups loaded.
                                    if (skuDetailsList == null || skuDetailsList.isEmpty()) return;
                                    final SkuDetails details = skuDetailsList.get(0);
                                    if (details == null) return;

                                    // Checks for existing subscriptions. An error is only logged.
                                    // With none, this launches the purchase flow, whose outcome
                                    // comes back through the purchase listener above. With at
                                    // least one, groups load directly.
                                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (responseCode, purchases) -> {
                                        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            Log.e(TAG, "Problem getting subscriptions: " + responseCode.getDebugMessage());
                                        } else if (purchases.size() == 0) { // If we have no subscription, sign the client up.
                                            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                                            flowParams.setSkuDetails(details);
                                            // Only a failure to launch the flow is logged here;
                                            // the purchase result itself arrives in
                                            // onPurchasesUpdated.
                                            BillingResult response = billingClient.launchBillingFlow(GruposList.this, flowParams.build());
                                            if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                Log.e(TAG, "Billing failed: + " + response.getDebugMessage());
                                            }
                                        } else  {
                                            listarGrupos();
                                        }
                                    });

                                }
                            }
                    );
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Logs the teardown; no billing or Firebase listeners are released here.
        Log.d(TAG, "Destroying helper.");
        super.onDestroy();
    }

    void setWaitScreen(boolean set)
    {
        // Swaps the two screens: true hides screen_main and shows screen_wait, and false does the
        // reverse.
        findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    void showToast(String message)
    {
        // Uses the application context for a short toast.
        Toast tst_mensaje = Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT);
        tst_mensaje.show();
    }

    void complain(String message) {
        Log.e(TAG, "Error: " + message);
        // Logs the message, then shows it with an "Error:" prefix through ponerMensajeYTerminar.
        FuncGeneBD.ponerMensajeYTerminar(this, "Error:" + message);
    }

    private void updateTextViews()
    {
    }

    //____________________________________________________________________________
    //////on listar grupos//////////////////////////////////////////////////////////////
    //____________________________________________________________________________
    class AdaptadorListaGrupos extends ArrayAdapter<String> {

        /**
         * The hosting activity; getView uses its layout inflater to create rows.
         */
        Activity context;

        AdaptadorListaGrupos(Activity context) {
            // Passing al_grupos makes the adapter read the activity's list directly, so the item
            // count follows it.
            super(context, R.layout.listview_grupos, al_grupos);
            this.context = context;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is offered and inflates listview_grupos only when
            // there is none.
            View item = convertView;
            if (item == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                item = inflater.inflate(R.layout.listview_grupos, null);
            }

            TextView tv_nombregrupo = (TextView) item.findViewById(R.id.NombreGrupo);
            // Reads the name from al_grupos by the row's current position.
            tv_nombregrupo.setText(al_grupos.get(position));

            ImageButton button = (ImageButton) item.findViewById(R.id.ButtonModifGrupo);
            // A fresh listener is set on every bind, so a recycled row edits the group at its
            // current position, not the one it was first inflated for.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    System.out.println("modificar grupo");
                    Intent t_intent = new Intent(GruposList.this, GruposModificaGrupo.class);
                    t_intent.putExtra("grupo", al_grupos.get(position));
                    // Started for result with ACT_MODIFICAGRUPO, so onActivityResult reloads the
                    // list when the edit screen returns.
                    startActivityForResult(t_intent, DatosCompartidos.ACT_MODIFICAGRUPO);
                }
            });

            return item;
        }
    }
}
