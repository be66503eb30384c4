/* libXQuquerSDK.so的替身：SDK的设备层，此处没有扬声器和麦克风，发送的数据令牌立即被听到（回环） */
#include <jni.h>

//已开始的服务对象
static jobject service = NULL;

//停止：放下服务对象
JNIEXPORT void JNICALL Java_com_evdelio_SDK_XQuquerService_XQuquer_1Stop(JNIEnv *env, jclass cls)
{
	if(service != NULL)
		(*env)->DeleteGlobalRef(env, service);
	service = NULL;
}

//开始：保存服务对象
JNIEXPORT void JNICALL Java_com_evdelio_SDK_XQuquerService_XQuquer_1Start(JNIEnv *env, jclass cls, jobject thiz)
{
	Java_com_evdelio_SDK_XQuquerService_XQuquer_1Stop(env, cls);
	service = (*env)->NewGlobalRef(env, thiz);
}

//发送：传回发送事件，再把令牌作为接收事件传回
JNIEXPORT jboolean JNICALL Java_com_evdelio_SDK_XQuquerService_XQuquer_1Send(JNIEnv *env, jclass cls, jstring dataToken)
{
	if(service == NULL)
		return JNI_FALSE;
	(*env)->CallVoidMethod(env, service, (*env)->GetMethodID(env, cls, "onSend", "()V"));
	(*env)->CallVoidMethod(env, service, (*env)->GetMethodID(env, cls, "onRecv", "(Ljava/lang/String;)V"), dataToken);
	return JNI_TRUE;
}
