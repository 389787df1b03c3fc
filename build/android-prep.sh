#!/usr/bin/env bash
# Build step (no Android Gradle plugin here): unpacks the AARs that Maven copied into
# target/aars/{main,test}, puts their classes on the class path and makes the R classes and
# resources.ap_ with Debian's aapt from the project's manifest and res plus the libraries' res.
# usage: android-prep.sh <basedir> <build dir>
set -euo pipefail
base=$1; out=$2
unpack() { # $1 = aar folder, $2 = classes folder
  mkdir -p "$2"
  for aar in "$out/aars/$1"/*.aar; do
    name=$(basename "$aar" .aar); dir="$out/aar/$name"
    [ -d "$dir" ] && [ "$1" = test ] && [ -f "$out/aar/$name/.main" ] && continue
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
      if [ "$1" = main ]; then touch "$dir/.main"; fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack main "$out/classes"
unpack test "$out/test-classes"

stamp="$out/resources.ap_"
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -newer "$stamp" 2>/dev/null)" ]; then
  exit 0
fi
resargs=(); pkgs=()
for dir in "$out"/aar/*/; do
  name=$(basename "$dir"); [ -f "$dir/.main" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ]; then
    fixed="$out/aar-res/$name"
    if [ ! -d "$fixed" ]; then
      mkdir -p "$fixed"; cp -r "$dir/res/." "$fixed/"
      # aapt v1 can't read <id name=".."/> in values files nor android:lStar (API 29 framework).
      find "$fixed" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    resargs+=(-S "$fixed")
  fi
done
mkdir -p "$out/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${resargs[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$out/generated-sources/aapt" -F "$stamp"
