/*
 * Runs the login screen. It pre-fills the id, and the password when the save option is on, from
 * ConfigManager, and checks that neither field is blank. It then sends the login request
 * asynchronously through CoolipRestClient. On an OK answer that carries both tokens, it stores the
 * returned id, the password and the tokens in ConfigManager and navigates to the my-info screen.
 * Any other outcome re-enables the inputs and shows a Snackbar. On TV, the sign-up and
 * lost-password links are hidden.
 */
package com.beldanix.coolip.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.beldanix.coolip.R;
import com.beldanix.coolip.activities.MainActivity;
import com.beldanix.coolip.api.CoolipRestClient;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.core.CoolipApplication;
import com.beldanix.coolip.databinding.FragmentLoginBinding;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends BaseFragment<FragmentLoginBinding> {
    public LoginFragment() {
        // Required empty public constructor
    }
    @Override
    protected FragmentLoginBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentLoginBinding.inflate(inflater, container, false);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity)getActivity()).setLogoutMenuVisibility(false);
        init(view);
    }
    private void init(View view){
        // The first call makes sure the ConfigManager instance exists, built with the application
        // context.
        ConfigManager.getInstance(getActivity().getApplicationContext());
        // The saved id is filled in whenever one exists, even with the save option off; the
        // password is filled in only when the option is on.
        if(!ConfigManager.getInstance(getActivity().getApplicationContext()).getParentId().isEmpty())
            binding.userid.setText(ConfigManager.getInstance(getActivity().getApplicationContext()).getParentId());
        boolean isSaveIdPass = ConfigManager.getInstance(getActivity().getApplicationContext()).getIdpassSave();
        if(isSaveIdPass){
            binding.userid.setText(ConfigManager.getInstance(getActivity().getApplicationContext()).getParentId());
            binding.password.setText(ConfigManager.getInstance(getActivity().getApplicationContext()).getPassword());
        }
        binding.idPassSave.setChecked(isSaveIdPass);
        // 아이디 비번 저장 옵션 변경
        binding.idPassSave.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The choice is stored right away; the next init reads it to decide whether to
            // pre-fill the fields.
            ConfigManager.getInstance(getActivity().getApplicationContext()).setIdpassSave(isChecked);
        });
        // 포커스
        binding.loginBtn.requestFocus();
        // 로그인 버튼
        binding.loginBtn.setOnClickListener(view1 -> {
            // 아이디 비번 체크
            if(binding.userid.getText().toString().trim().isEmpty()) {
                // Only the first blank field gets an error; the password is checked only once the
                // id is non-empty.
                binding.useridLayout.setError("아이디를 넣어주십시오.");
            }else if (binding.password.getText().toString().trim().isEmpty()) {
                binding.passwordLayout.setError("패스워드를 넣어주십시오.");
            }else{
                // 로그인 진행중
                binding.userid.setEnabled(false);
                // Inputs and the button stay disabled until a callback re-enables them or
                // navigates away, so a second request cannot be started meanwhile.
                binding.password.setEnabled(false);
                binding.loginBtn.setEnabled(false);
                binding.layoutLoading.setVisibility(View.VISIBLE);
                // The trimmed values are sent, and the trimmed password is what gets stored on
                // success.
                String id = binding.userid.getText().toString().trim();
                String password = binding.password.getText().toString().trim();
                String guid = ConfigManager.getInstance(getActivity().getApplicationContext()).getGuid();
                String osVersion = Build.VERSION.RELEASE;
                // enqueue returns at once; Retrofit on Android delivers onResponse and onFailure
                // on the main thread, where the views can be changed.
                CoolipRestClient.getApiService().apiLogin(id, password, guid, "android", osVersion).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The screen was left (rotated or closed) while the request ran.
                        if(getView() == null) return;
                        if(response.isSuccessful()){
                            JsonObject body = response.body();
                            // Success needs an HTTP success status, a result equal to "OK" and
                            // both tokens; any other successful body falls through to the generic
                            // error below.
                            if(body.has("result")){
                                if(body.get("result").getAsString().equals("OK")){
                                    if(body.has("access_token") && body.has("refresh_token")){
                                        String accessToken = body.get("access_token").getAsString();
                                        String refreshToken = body.get("refresh_token").getAsString();
                                        // The id returned by the server, not the typed one, is
                                        // saved as the parent id that init pre-fills next time.
                                        String parentId = body.get("myip_id").getAsString();
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setParentId(parentId);
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setPassword(password);
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setAccessToken(accessToken);
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setRefreshToken(refreshToken);
                                        // The return skips the re-enable code below, since the
                                        // screen is being left.
                                        Navigation.findNavController(view).navigate(R.id.action_loginFragment_to_myInfoFragment);
                                        return;
                                    }
                                }else{
                                    // A result other than OK is reported as a wrong id or
                                    // password.
                                    binding.userid.setEnabled(true);
                                    binding.password.setEnabled(true);
                                    binding.loginBtn.setEnabled(true);
                                    binding.layoutLoading.setVisibility(View.INVISIBLE);
                                    Snackbar.make(view, "가입하신 아이디가 아니거나 패스워드가 틀렸습니다.", Snackbar.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                        // An error status, or an answer without the result or the tokens.
                        binding.userid.setEnabled(true);
                        binding.password.setEnabled(true);
                        binding.loginBtn.setEnabled(true);
                        binding.layoutLoading.setVisibility(View.INVISIBLE);
                        Snackbar.make(view, "오류가 있습니다. 다시 시도해 주세요.", Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Same guard as in onResponse: nothing is changed once the view is gone.
                        if(getView() == null) return;
                        binding.userid.setEnabled(true);
                        binding.password.setEnabled(true);
                        binding.loginBtn.setEnabled(true);
                        binding.layoutLoading.setVisibility(View.INVISIBLE);
                        Snackbar.make(view, "통신에 문제가 있습니다.", Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // 회원가입 및 비번 찾기 버튼
        if(((CoolipApplication)getContext().getApplicationContext()).runningOnAndroidTV()){
            // On TV, the whole form with the sign-up and lost-password links is hidden, and no
            // click listeners are set.
            binding.idPassForgetForm.setVisibility(View.GONE);
        }else {
            binding.idPassForgetForm.setVisibility(View.VISIBLE);
            binding.joinBtn.setOnClickListener(view1 -> {
                // Opens the sign-up web page in whichever app handles ACTION_VIEW.
                Intent join = new Intent(Intent.ACTION_VIEW);
                join.setData(Uri.parse("https://www.vpn-provider.example/service/myip/myip_register.php"));
                startActivity(join);
            });
            binding.lostPassword.setOnClickListener(view1 -> {
                Intent lostPassword = new Intent(Intent.ACTION_VIEW);
                lostPassword.setData(Uri.parse("https://www.vpn-provider.example/service/myip/myip_password_lost.php"));
                startActivity(lostPassword);
            });
        }
    }
}
