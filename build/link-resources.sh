#!/usr/bin/env bash
# Run by pom.xml before compiling. Unpacks each AAR that Maven copied to target/aar (and
# target/aar-test), puts its classes where javac and surefire see them, takes Cordova 10.1.1's
# cordova.js from npm, and links the app's and the AARs' resources and the assets with it in one
# aapt call into target/resources.ap_, writing the AARs' R classes (not the app's: its R.java is
# given).
set -euo pipefail
cd "$(dirname "$0")/../target"
res=() packages=()
for aar in aar/*.aar aar-test/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    classes=classes; [[ $aar == aar-test/* ]] && classes=test-classes
    mkdir -p "$classes" && (cd "$classes" && jar xf "../$dir/classes.jar")
    [[ $aar == aar-test/* ]] && continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
js=package/templates/project/assets/www/cordova.js
[ -f cordova-android/$js ] || (mkdir -p cordova-android && cd cordova-android &&
    npm pack -q cordova-android@10.1.1 >/dev/null && tar xzf cordova-android-10.1.1.tgz $js)
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -A cordova-android/package/templates/project/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ \
    -J generated-sources/r --custom-package "${packages[0]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
