#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test} onto the class paths and compiles src/main/res with the libraries' res by
# Debian's aapt, into R (app and library packages) and target/resources.ap_ for Robolectric.
# Each step is skipped while its inputs are older than its stamp.
set -euo pipefail
out=target
changed() { # $1: stamp, then the inputs
  local stamp=$1; shift
  [ ! -f "$stamp" ] || [ -n "$(find "$@" -newer "$stamp" | head -1)" ]
}

if changed "$out/aar.stamp" pom.xml build/android.sh "$out/aar"; then
  for scope in main test; do
    classes=$out/classes; [ $scope = test ] && classes=$out/test-classes
    mkdir -p "$classes"
    while read -r aar; do
      dir=$out/aar-unpacked/$scope/$(echo "${aar#$out/aar/$scope/}" | tr / _)
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
      done
    done < <(find "$out/aar/$scope" -name '*.aar' | sort)
  done
  touch "$out/aar.stamp"
fi

if changed "$out/res.stamp" src/main/res src/main/AndroidManifest.xml "$out/aar.stamp"; then
  res=() packages=()
  for dir in "$out"/aar-unpacked/main/*; do
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    # support-compat declares the same attributes as androidx.core, which aapt 1 refuses
    case "$dir" in *support-compat*) continue ;; esac
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  done
  rm -rf "$out/generated-sources/aapt" && mkdir -p "$out/generated-sources/aapt"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
  touch "$out/res.stamp"
fi
