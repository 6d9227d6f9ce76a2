#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project directory.
# $1 = ActionBarSherlock .aar, $2 = androidx.test:monitor .aar (paths in the local repository).
set -e
T=$PWD/target
mkdir -p "$T/aar/abs" "$T/aar/monitor" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
# ABS: classes into target/classes (javac and surefire see them), res/ for aapt.
unzip -qo "$1" -d "$T/aar/abs"
unzip -qo "$T/aar/abs/classes.jar" -x 'META-INF/*' -d "$T/classes"
# androidx.test:monitor (needed by Robolectric at test run time): classes into target/test-classes.
unzip -qo "$2" classes.jar -d "$T/aar/monitor"
unzip -qo "$T/aar/monitor/classes.jar" -x 'META-INF/*' -d "$T/test-classes"
# Resources: app res overlaid on ABS res; R.java for both packages plus the resource package.
aapt package -f -m --auto-add-overlay --extra-packages com.actionbarsherlock \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$T/aar/abs/res" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/app.ap_" 2>"$T/aapt.log" || { cat "$T/aapt.log" >&2; exit 1; }
# What Robolectric's RobolectricTestRunner reads (DefaultManifestFactory).
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=at.elravo.appsyncer
PROPS
