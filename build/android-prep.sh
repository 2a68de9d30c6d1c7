#!/usr/bin/env bash
# Build step (Maven's initialize phase): unpacks the androidx AARs that maven-dependency-plugin
# copied into target/aars, puts their classes on the class path (target/classes, or
# target/test-classes for test-only AARs), and links the app's and the libraries' resources with
# Debian's aapt into target/app.ap_ plus an R class for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar-x
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $X $T/classes $T/test-classes $T/generated-sources/r

res_dirs=()
packages=()
for aar in $T/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$X/$name
    dest=$T/test-classes
    [ -f "$T/aars/main/$name.aar" ] && dest=$T/classes
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # META-INF stays: Kotlin finds top-level functions through its *.kotlin_module files.
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
        # aapt 1 does not read aapt2's shorthand <id name="x"/>.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        fi
        touch "$dir/.done"
    fi
    [ "$dest" = "$T/classes" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# androidx.core uses android:lStar (API 31), which Android 10's framework-res lacks: a tiny
# framework extension declares it at its real id.
L=$T/lstar
mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
cat > $L/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -I $FRAMEWORK -F $L/lstar.apk

G=$T/aapt-gen
rm -rf $G && mkdir -p $G
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I $FRAMEWORK -I $L/lstar.apk -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $G -F $T/app.ap_ 2> $T/aapt.log \
    || { cat $T/aapt.log >&2; exit 1; }

# The app's R.java is kept in src/main/java: its ids must be the ones aapt gave.
grep -oE 'int [A-Za-z_]+ = 0x[0-9a-f]+' src/main/java/com/zaltalin/app/R.java | while read -r _ field _ id; do
    grep -q "int $field=$id;" $G/com/zaltalin/app/R.java || { echo "R.java: $field is not $id in aapt's table" >&2; exit 1; }
done
rm $G/com/zaltalin/app/R.java
rm -rf $T/generated-sources/r && mv $G $T/generated-sources/r
