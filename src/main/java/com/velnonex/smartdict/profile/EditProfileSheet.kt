/*
 * Bottom sheet for editing the nickname and avatar. Its arguments seed the fields. Picking an
 * image shows a local preview, then a coroutine copies the image to a cache file and uploads it.
 * Saving sends the trimmed nickname and the latest uploaded URL through ProfileRepository.
 * avatarUploading, uploadedAvatarUrl and avatarUploadJob are the state shared by the upload path
 * and the save path, and saving is refused while an upload is running. On success the profile is
 * stored in the user service, onSaved is called, and the sheet closes.
 */
package com.velnonex.smartdict.profile

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.util.CosImageLoader
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.network.CosSigner
import com.velnonex.smartdict.network.CosUploader
import com.velnonex.smartdict.network.model.UserProfileDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * 编辑个人资料（昵称与头像）的底部弹窗
 */
class EditProfileSheet : BottomSheetDialogFragment() {
    private lateinit var ivAvatar: ImageView
    /**
     * Starts as the avatar argument, so saving without picking an image resends the current URL.
     * It is replaced only when an upload returns a result.
     */
    private var uploadedAvatarUrl: String = ""
    private var avatarUploading: Boolean = false
    /**
     * Kept so that a newer pick can cancel an upload that is still running before it starts its
     * own.
     */
    private var avatarUploadJob: Job? = null
    var onSaved: ((UserProfileDto, String?) -> Unit)? = null

    /**
     * Registered at construction, because the Activity Result API needs registration to happen
     * before the fragment starts.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> onImagePicked(this, uri) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_edit_profile, container, false)
        ivAvatar = view.findViewById(R.id.iv_avatar)
        val etNickName = view.findViewById<EditText>(R.id.et_nick_name)
        val btnSave = view.findViewById<MaterialButton>(R.id.btn_save)

        val nickName = arguments?.getString(ARG_NICK) ?: ""
        val avatarUrl = arguments?.getString(ARG_AVATAR) ?: ""
        val avatarSigned = arguments?.getString(ARG_AVATAR_SIGNED) ?: ""
        etNickName.setText(nickName)
        uploadedAvatarUrl = avatarUrl
        // The avatar is loaded only when both the plain and signed URLs are present; otherwise the
        // view keeps its layout default.
        if (avatarSigned.isNotBlank() && avatarUrl.isNotBlank()) {
            CosImageLoader.buildRequest(ivAvatar, avatarUrl, avatarSigned)
                .circleCrop()
                .into(ivAvatar)
        }

        ivAvatar.setOnClickListener { launchImagePicker(this) }
        btnSave.setOnClickListener { submitProfile(this, etNickName, btnSave) }

        return view
    }

    companion object {
        private const val ARG_NICK = "nick"
        private const val ARG_AVATAR = "avatar"
        private const val ARG_AVATAR_SIGNED = "avatarSigned"

        private fun launchImagePicker(host: EditProfileSheet) {
            host.pickImageLauncher.launch("image/*")
        }

        internal fun onImagePicked(host: EditProfileSheet, uri: Uri?) {
            // A cancelled picker delivers null and leaves the preview and all state unchanged.
            uri ?: return
            // 先显示本地预览
            Glide.with(host).load(uri).circleCrop().into(host.ivAvatar)
            // The flag is raised before the coroutine runs, so a save tapped during the file copy
            // is already blocked.
            host.avatarUploading = true
            host.avatarUploadJob?.cancel()
            host.avatarUploadJob = host.lifecycleScope.launch {
                // 将 URI 转为临时文件
                val tempFile = withContext(Dispatchers.IO) {
                    try {
                        val contentResolver = host.requireContext().contentResolver
                        val mimeType = contentResolver.getType(uri)
                        // The extension comes from the MIME subtype, e.g. image/png gives png; an
                        // unknown type falls back to jpg.
                        val ext = mimeType?.substringAfter("/") ?: "jpg"
                        val tempFile = File(host.requireContext().cacheDir, "avatar_${System.currentTimeMillis()}.$ext")
                        contentResolver.openInputStream(uri)?.use { input ->
                            FileOutputStream(tempFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        tempFile
                    } catch (_: Throwable) { null }
                }
                if (tempFile == null) {
                    host.avatarUploading = false
                    ToastUtils.showToast(host.requireContext(), host.getString(R.string.upload_avatar_failed))
                    return@launch
                }
                // 上传到 COS
                val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
                val result = withContext(Dispatchers.IO) {
                    try {
                        CosUploader.uploadFile(tempFile.absolutePath, "smartdict", userId.toString())
                    } finally {
                        tempFile.delete()
                    }
                }
                // Cleared before the result is checked, so a failed upload does not block saving;
                // uploadedAvatarUrl then keeps its earlier value.
                host.avatarUploading = false
                if (result == null) {
                    ToastUtils.showToast(host.requireContext(), host.getString(R.string.upload_avatar_failed))
                    return@launch
                }
                host.uploadedAvatarUrl = result.url
                AnalyticsTracker.trackEvent("profile_avatar_upload", emptyMap())
            }
        }

        @JvmStatic
        fun submitProfile(host: EditProfileSheet, etNickName: EditText, btnSave: MaterialButton) {
            // Trimmed, so a nickname made only of spaces counts as blank and is rejected.
            val nickName = etNickName.text?.toString()?.trim().orEmpty()
            if (nickName.isBlank()) {
                ToastUtils.showToast(host.requireContext(), host.getString(R.string.nickname_required))
                return
            }
            if (host.avatarUploading) {
                ToastUtils.showToast(host.requireContext(), host.getString(R.string.uploading_avatar))
                return
            }
            // These literal keys match ARG_NICK and ARG_AVATAR and give the values the sheet was
            // opened with.
            val originalNick = host.arguments?.getString("nick") ?: ""
            val originalAvatar = host.arguments?.getString("avatar") ?: ""
            // Disabled to stop a second submit while the request runs, and enabled again on both
            // success and failure.
            btnSave.isEnabled = false
            host.lifecycleScope.launch {
                val result = ProfileRepository.updateProfile(nickName, host.uploadedAvatarUrl)
                btnSave.isEnabled = true
                if (result == null) {
                    ToastUtils.showToast(host.requireContext(), host.getString(R.string.save_profile_failed))
                    return@launch
                }
                val (user, signedUrl) = result
                // Changed only when a non-blank URL differs from the original, e.g. original ""
                // and upload "a/b.jpg" gives true.
                val avatarChanged = host.uploadedAvatarUrl.isNotBlank() && host.uploadedAvatarUrl != originalAvatar
                AnalyticsTracker.trackEvent(
                    "profile_edit_submit",
                    mapOf(
                        "changed_avatar" to avatarChanged.toString(),
                        "changed_nickname" to (nickName != originalNick).toString(),
                    )
                )
                // The profile is saved before the callback and dismiss, so listeners see the
                // updated user.
                ServiceManager.getService(IUserService::class.java)?.saveProfile(user.nickName, user.avatarUrl)
                ToastUtils.showToast(host.requireContext(), host.getString(R.string.save_profile_success))
                // If the repository gave no signed URL, one is signed from the saved avatar URL.
                host.onSaved?.invoke(user, signedUrl ?: CosSigner.sign(user.avatarUrl))
                // Dismissed only after the callback has run, so listeners get the result while the
                // sheet still exists.
                host.dismiss()
            }
        }
    }

}
