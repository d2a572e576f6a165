#!/usr/bin/env bash
# Android build step without Gradle/AGP/SDK; run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied every AAR into target/aar/{main,test}/ (copy-dependencies).
#  1. classes.jar + libs/*.jar of each AAR -> target/classes (main) or target/test-classes (test)
#  2. res/ of each main AAR (minus attrs Debian's API-29 aapt does not know) + src/main/res
#     -> one resource table with Debian's aapt: target/android/resources.ap_, and R.java for
#     the app package and every library package (--extra-packages)
#  3. drop the generated R.java of the app (the hand-written one in src/main/java is used),
#     after checking that every id it holds is the id aapt gave (res/values/public.xml pins them)
#  4. target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:?basedir}
T=${2:?build directory}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
OUT=$T/android
GEN=$T/generated-sources/aapt
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
APP_R=$BASE/src/main/java/${APP_PKG//.//}/R.java

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-prep: '$tool' missing (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

# --- 1. classes ------------------------------------------------------------------------
unpack_aars() { # $1 = folder of .aar files -> $1/x/<name>/
  [ -d "$1" ] || return 0
  rm -rf "$1/x"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    mkdir -p "$1/x/$name" && unzip -qo "$aar" -d "$1/x/$name"
  done
}
unpack_aars "$T/aar/main"
unpack_aars "$T/aar/test"
extract_classes() { # $1 = unpacked AARs, $2 = destination
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  find "$1" -type f \( -name classes.jar -o -path '*/libs/*.jar' \) | sort | while read -r jar; do
    unzip -qo "$jar" -d "$2"
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions" "$2/META-INF/MANIFEST.MF"
}
extract_classes "$T/aar/main/x" "$T/classes"
extract_classes "$T/aar/test/x" "$T/test-classes"

# --- 2. resources ----------------------------------------------------------------------
rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/libres" "$GEN"
res_args=()
pkgs=()
rtxt=()
n=0
while read -r manifest; do
  dir=$(dirname "$manifest")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    n=$((n + 1))
    cp -r "$dir/res" "$OUT/libres/$n"
    res_args+=(-S "$OUT/libres/$n")
  fi
  # a library whose R.txt is empty never reads its R class
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -s "$dir/R.txt" ]; then pkgs+=("$pkg"); rtxt+=("$pkg=$dir/R.txt"); fi
done < <(find "$T/aar/main/x" -mindepth 2 -maxdepth 2 -name AndroidManifest.xml | sort)

# Debian's aapt links against framework-res of API 29 and fails on newer framework attrs
# ("No resource found that matches the given name: attr 'android:lStar'", androidx.core).
# Inside <declare-styleable>, <attr name="android:lStar"/> becomes a local attr named
# android_lStar: the styleable field keeps its name (R.styleable.ColorStateListItem_android_lStar,
# which androidx.core reads on SDK >= 31, else NoSuchFieldError) and simply never has a value.
# Any other line naming such an attr is dropped.
NEWER_ATTRS=${NEWER_ATTRS:-lStar}
for a in $NEWER_ATTRS; do
  grep -rl "android:$a\b" "$OUT/libres" 2>/dev/null | while read -r f; do
    echo "android-prep: android:$a -> local attr android_$a in ${f#$OUT/libres/}"
    sed -i -E -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"float|integer|reference|color|boolean|dimension|string\"/>#" \
              -e "/android:$a\b/d" "$f"
  done
done

# aapt2 (AGP) writes <id name="x"/>; aapt 1 only knows <item type="id" name="x"/>.
grep -rl '<id ' "$OUT/libres" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# The manifest that goes into the resource APK and to Robolectric: the app's, with
# ${applicationId} filled in, <uses-sdk> added if absent, and the <activity> entries of
# test-scope AARs (ui-test-manifest's ComponentActivity for createComposeRule(), the
# androidx.test.core invoker activities), minus their library theme references.
MERGED=$OUT/AndroidManifest.xml
python3 - "$MANIFEST" "$MERGED" "$T/aar/test/x" "$APP_PKG" "${MIN_SDK:-24}" "${TARGET_SDK:-35}" <<'PY'
import glob, re, sys
src, dst, testdir, pkg, min_sdk, target_sdk = sys.argv[1:7]
text = open(src).read().replace("${applicationId}", pkg)
# attributes newer than API 29's framework-res (Android 12's dataExtractionRules) are unknown to
# Debian's aapt; Robolectric does not read them either
text = re.sub(r'\s+android:dataExtractionRules="[^"]*"', "", text)
if "<uses-sdk" not in text:
    text = re.sub(r"(<manifest\b[^>]*>)", r'\1\n    <uses-sdk android:minSdkVersion="%s" android:targetSdkVersion="%s" />' % (min_sdk, target_sdk), text, 1)
acts = []
for m in sorted(glob.glob(testdir + "/*/AndroidManifest.xml")):
    for a in re.findall(r"<activity\b(?:[^>]*/>|[^>]*[^/]>.*?</activity>)", re.sub(r"<!--.*?-->", "", open(m).read(), flags=re.S), re.S):
        a = re.sub(r'\s+android:theme="@(?!android:)[^"]*"', "", a)
        if re.search(r'android:name="([^"]+)"', a).group(1) not in text:
            acts.append("        " + a)
if acts:
    text = text.replace("</application>", "\n".join(acts) + "\n    </application>", 1)
open(dst, "w").write(text)
PY

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MERGED" -I "$FRAMEWORK_RES" \
  -S "$RES" "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

# every symbol a library's R.txt lists should be in the R class generated for it, or code
# that reads it fails with NoSuchFieldError. Only a warning: old AARs (autofill 1.0.0,
# vectordrawable 1.1.0) list symbols of long-gone dependencies that no code reads.
fields() { awk '
  match($0, /static final class [A-Za-z_0-9]+/) { n = split(substr($0, RSTART, RLENGTH), c, / /); cls = c[n] }
  match($0, /static final int(\[\])? +[A-Za-z_0-9]+ *=/) { s = substr($0, RSTART, RLENGTH); gsub(/static final int(\[\])? +| *=/, "", s); print cls "." s }' "$1" | sort -u; }
for entry in "${rtxt[@]}"; do
  pkg=${entry%%=*}; txt=${entry#*=}
  missing=$(comm -23 <(awk '{print $2 "." $3}' "$txt" | sort -u) <(fields "$GEN/${pkg//.//}/R.java"))
  if [ -n "$missing" ]; then echo "android-prep: warning: $pkg.R lacks $(echo $missing)" >&2; fi
done

# --- 3. hand-written R ids must be aapt's ids ------------------------------------------
GEN_R=$GEN/${APP_PKG//.//}/R.java
if [ -f "$APP_R" ]; then
  ids() { awk '
    match($0, /class[ \t]+[A-Za-z_0-9]+/) { split(substr($0, RSTART, RLENGTH), c, /[ \t]+/); cls = c[2] }
    match($0, /int[ \t]+[A-Za-z_0-9]+[ \t]*=[ \t]*0x[0-9a-fA-F]+/) {
      s = substr($0, RSTART, RLENGTH); gsub(/int[ \t]+|[ \t]/, "", s); split(s, kv, "=")
      print cls "." kv[1] "=" tolower(kv[2]) }' "$1" | sort -u; }
  missing=$(comm -23 <(ids "$APP_R") <(ids "$GEN_R"))
  if [ -n "$missing" ]; then
    echo "android-prep: these ids of $APP_R are not what aapt assigned (fix res/values/public.xml):" >&2
    echo "$missing" | sed 's/^/  /' >&2
    echo "aapt has:" >&2; grep -E "$(echo "$missing" | sed -E 's/^[^.]+\.([^=]+)=.*/\1=/' | paste -sd'|' -)" "$GEN_R" | sed 's/^/  /' >&2 || true
    exit 1
  fi
  rm "$GEN_R"
fi

# --- 4. Robolectric ----------------------------------------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MERGED
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prep: $n library res folders, ${#pkgs[@]} library R packages, table $OUT/resources.ap_"
