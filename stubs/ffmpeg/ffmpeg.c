/*
 * Stand-in for the app's native library "main" (its own ffmpeg build, not in the sources).
 * Ffmpeg.saveVideo(count, args) runs Debian's ffmpeg with the first count strings as its
 * argument vector (the first is "ffmpeg"), stdin from /dev/null, waits for it and returns its
 * exit status, or -1 when it could not be run.
 */
#include <fcntl.h>
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_com_jason_jni_Ffmpeg_saveVideo(JNIEnv *env, jclass cls,
		jint count, jobjectArray args)
{
	char **argv = calloc(count + 1, sizeof(char *));
	posix_spawn_file_actions_t actions;
	pid_t pid;
	int status, result = -1;
	jint i;

	for (i = 0; i < count; i++) {
		jstring arg = (*env)->GetObjectArrayElement(env, args, i);
		const char *text = (*env)->GetStringUTFChars(env, arg, NULL);
		argv[i] = strdup(text);
		(*env)->ReleaseStringUTFChars(env, arg, text);
		(*env)->DeleteLocalRef(env, arg);
	}
	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
	if (posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ) == 0
			&& waitpid(pid, &status, 0) == pid && WIFEXITED(status))
		result = WEXITSTATUS(status);
	posix_spawn_file_actions_destroy(&actions);
	for (i = 0; i < count; i++)
		free(argv[i]);
	free(argv);
	return result;
}
