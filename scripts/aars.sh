#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven lists, puts their
# classes on the class path (target/classes, test-only ones in target/test-classes), and links
# the app's resources with theirs through Debian's aapt2 into target/resources.ap_ and the
# libraries' R classes (target/generated-sources/r). The app's own R.java stays as it is; the
# link fails the build when an id drifts from it.
set -euo pipefail
T=$1
FW=$2
cd "$(dirname "$0")/.."
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/assets" "$T/r-app"

main=$(tr ':' '\n' <"$T/aars-main.txt" | grep . || true)
test=$(tr ':' '\n' <"$T/aars-test.txt" | grep . || true)
overlays=()
packages=()

unpack() { # $1 = aar, $2 = classes folder
  local aar=$1 dest=$2 name dir
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$dir.zip" ] || aapt2 compile --dir "$dir/res" -o "$dir.zip"
    overlays+=(-R "$dir.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

for aar in $main; do unpack "$aar" "$T/classes"; done
for aar in $test; do
  grep -qxF "$aar" <<<"$main" || unpack "$aar" "$T/test-classes"
done

rm -f "$T/app-res.zip"
aapt2 compile --dir src/main/res -o "$T/app-res.zip"
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$T/r-gen"
aapt2 link -o "$T/resources.ap_" --manifest src/main/AndroidManifest.xml -I "$FW" \
  "${overlays[@]}" -R "$T/app-res.zip" --auto-add-overlay --no-version-vectors \
  --java "$T/r-gen" --extra-packages "$extra" --output-text-symbols "$T/r-app/R.txt"
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
cp -r "$T/r-gen/." "$T/generated-sources/r/"
# The app's R from aapt2 (under the application id) is only kept for the drift check.
rm -rf "$T/generated-sources/r/pe"

# Every id in the app's R.java must be the one aapt2 gave that resource.
awk '
  FNR == NR { ids[$2 " " $3] = $4; next }
  /static final class/ { type = $5 }
  /public static int/ {
    name = $4; value = $6; sub(";", "", value)
    got = ids[type " " name]
    if (got == "") next
    else if (got != sprintf("0x%08x", value)) { print "R drift: " type "/" name " is " got ", R.java has " value; bad = 1 }
  }
  END { exit bad }
' "$T/r-app/R.txt" src/main/java/com/elvania/miracastreceiver/R.java
